/*
 * Returns the single list argument with its null items removed, keeping the original order and
 * list type.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class RejectNull extends Function implements Constants {

  private static final long serialVersionUID = 1L;

  public static final Id FUNCTION_ID = new Id(Domain.SYS, "rejectnull");

  @Override
  public Value eval(EvalPath path, Value[] in, AppianScriptContext asc) {
    check(in, 1, 1);

    Value listValue = in[0];
    Object list = listValue.getValue();

    // A null list value is returned unchanged.
    if (list == null) {
      return listValue;
    }

    final int length = Array.getLength(list);

    List<Object> rejected = new ArrayList<Object>(length);
    Type listType = listValue.getType();

    try {
      Type typeOf = listValue.getType().typeOf();
      for (int j = 0; j < length; j++) {
        Object item = Array.get(list, j);
        // An item is dropped if it is a Java null or if the component type reports it as null, so
        // {1, null, 3} becomes {1, 3}.
        if (item != null && !typeOf.isNull(item)) {
          rejected.add(item);
        }
      }
    }
    catch (InvalidTypeException e) {
      throw new FunctionException("Could not obtain type of " + listType + ": " + e.getMessage(), e);
    }

    // The result array is created with the source array's runtime component type, so the same list
    // type can wrap the filtered items.
    return listType.valueOf(rejected.toArray((Object[])Array.newInstance(list.getClass().getComponentType(), rejected.size())));

  }

}
