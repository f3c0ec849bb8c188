/*
 * Returns a list of Boolean flags, one per item of the single list argument, set to 1 where the
 * item is null and 0 otherwise. maskNull reads each item reflectively, wraps it as a Value of the
 * component type and tests that Value for null.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.common.AList;
import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;
import java.util.List;

public class MaskNull extends Function implements Constants {

  @Override
  public Value eval(EvalPath path, Value[] in, AppianScriptContext asc) {
    check(in, 1, 1);
    return Type.LIST_OF_BOOLEAN.valueOf(maskNull(in[0]));
  }

  public static final Integer[] maskNull(Value listValue) {
    final List<Integer> result = new AList<Integer>();
    final Object list = listValue.getValue();
    // A null list yields an empty mask rather than an error.
    if (list != null) {
      final int length = Array.getLength(list);
      final Type listType = listValue.getType();
      try {
        final Type typeOf = listValue.getType().typeOf();
        for (int j = 0; j < length; j++) {
          final Object item = Array.get(list, j);
          final Value itemValue = typeOf.valueOf(item);
          // Both a null wrapper and a Value that reports itself null count as null, so {5, null,
          // 7} gives {0, 1, 0}.
          if (itemValue == null || itemValue.isNull()) {
            result.add(1);
          }
          else {
            result.add(0);
          }
        }
      }
      catch (InvalidTypeException e) {
        throw new FunctionException("Could not obtain type of " + listType + ": " + e.getMessage(), e);
      }
    }

    return result.toArray(new Integer[result.size()]);
  }

}
