/*
 * Rotates a list value to the left by a given count and returns a new list of the same type,
 * moving the front elements to the back. Non-list values, and lists whose array is null, are
 * returned unchanged.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class Rotate extends Function implements Constants {

  @Override
  public Value eval(EvalPath evalPath, Value[] parms, AppianScriptContext context) {
    check(parms, 2, 2);
    Value listValue = parms[0];
    Type type = listValue.getType();
    int rotate = parms[1].intValue();

    Type typeOf;
    Object sourceArray;
    try {
      if (!type.isListType()) {
        return listValue;
      }
      typeOf = type.typeOf();
      sourceArray = listValue.getValue();
      if (sourceArray == null) {
        return listValue;
      }
    } catch (InvalidTypeException e) {
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }

    int length = Array.getLength(sourceArray);
    Object targetArray = typeOf.newArray(length);

    // A negative count becomes the equivalent left shift. For length 4 and count -1, this gives 4
    // + (-1 % 4) = 3, so [a, b, c, d] becomes [d, a, b, c].
    if (rotate < 0 && length > 0) {
      rotate = length + (rotate % length);
    }

    for (int i = 0; i < length; i++) {
      // Reducing the index modulo the length at each step keeps it in range. For length 4 and
      // count 5, the indexes read are 1, 2, 3, 0.
      rotate = rotate % length;
      Object item = Array.get(sourceArray, rotate);
      Array.set(targetArray, i, item);
      rotate++;
    }
    return type.valueOf(targetArray);
  }
}
