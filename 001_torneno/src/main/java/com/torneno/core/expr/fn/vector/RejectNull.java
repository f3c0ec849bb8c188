/*
 * Returns a copy of a list without its null elements, under the same list type. An element is
 * dropped when it is a null reference or when the element type reports it as null. The survivors
 * are copied into an array made by the component storage.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.storage.Storage;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;
import java.util.List;

public class RejectNull extends PublicFunction {
  private static final long serialVersionUID = 1L;

  public static final Id FN_ID = new Id(Domain.SYS, "rejectnull");

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {

    check(value, 1, 1);

    Value listValue = value[0];
    Object list = listValue.getValue();
    Storage storage = listValue.getType().getStorage();

    // A null list value is returned as it is, not as an empty list.
    if (list == null)
      return listValue;

    // Start enough room to house all values
    int length = listValue.getLength();
    // The input length is the most the result can hold.
    List<Object> result = new ArrayList<Object>(length);

    // Grab the target type
    Type listType = listValue.getType();

    try {
      // The element type decides which values count as null beyond plain null references.
      Type typeOf = listType.typeOf();
      for (int j = 0; j < length; j++) {
        Object item = listValue.getElementAt(j);

        // Are we including this item?
        if (item != null && !typeOf.isNull(item))
          result.add(item);
      }
    } catch (InvalidTypeException ex) {
      throw new FunctionException("Could not obtain type of " + listType + ": " + ex.getMessage(),
          ex);
    }

    // The array is sized exactly to the survivors so that toArray fills it in place. Example: [1,
    // null, 3] gives two survivors and a new array of size 2 holding [1, 3].
    return listType.valueOf(result.toArray(storage.getComponentStorage().newArray(result.size())));
  }
}
