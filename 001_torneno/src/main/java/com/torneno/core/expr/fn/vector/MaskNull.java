/*
 * Builds a mask for masknull: one integer for each item of the single list argument, 1 where the
 * item is null and 0 where it is not. A list whose value is null gives an empty mask, and the
 * element type comes from typeOf on the argument's type.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;
import java.util.List;

public class MaskNull extends PublicFunction {
  public static final String FN_NAME = "masknull";

  public MaskNull() {}

  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1, 1);
    return Type.LIST_OF_BOOLEAN.valueOf(maskNull(value[0]));
  }

  public final static Integer[] maskNull(Value listValue) {
    List<Integer> result = new ArrayList<Integer>();

    Object list = listValue.getValue();
    if (list != null) {
      int length = listValue.getLength();
      Type listType = listValue.getType();

      try {
        // If typeOf fails, for example because the argument's type has no element type, the
        // InvalidTypeException is rethrown as FunctionException naming that type.
        Type typeOf = listValue.getType().typeOf();
        for (int j = 0; j < length; j++) {
          Object item = listValue.getElementAt(j);
          Value itemValue = typeOf.valueOf(item);
          // Each item is wrapped in the element type so isNull can check it by its type. For
          // example, a three-item list with a null in the middle gives [0, 1, 0].
          if (itemValue == null || itemValue.isNull()){
            result.add(Integer.valueOf(1));
          }else {
            result.add(Integer.valueOf(0));
          }
        }
      } catch (InvalidTypeException e) {
        throw new FunctionException("Could not obtain type of " + listType + ": " + e.getMessage(), e);
      }
    }
    return result.toArray(new Integer[result.size()]);
  }
}
