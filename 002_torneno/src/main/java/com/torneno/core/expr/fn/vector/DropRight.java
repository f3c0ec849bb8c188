/*
 * Implements a drop-right function that returns the list in the first argument without its last N
 * items, where N is the second argument. A non-list first argument is first cast to a list of its
 * own type. The leading items are then copied into a new array of the component type, which is
 * wrapped as that list type.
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

public class DropRight extends Function implements Constants {

  @Override
  public Value eval(EvalPath path, Value[] parameters, AppianScriptContext asc) {
    nullCheck(parameters, 2, 2);

    Value srcList = parameters[0];
    Type type = srcList.getType();
    int tailCount = parameters[1].intValue();

    // intValue() of the count is read as Integer.MIN_VALUE when the count is null, so that value
    // is rejected as a null argument before the sign check.
    if (tailCount == Integer.MIN_VALUE) {
      throw new NullPointerException("A null parameter has been passed.");
    }
    if (tailCount < 0) {
      throw new FunctionException("Invalid drop count: cannot be <0");
    }

    Type componentType;
    try {
      if (!type.isListType()) {
        // Force List Type.
        type = type.listOf();
        srcList = type.cast(srcList, asc.getSession());
      }
      componentType = type.typeOf();
    }
    catch (InvalidTypeException ite) {
      throw new FunctionException("Invalid type: " + ite.getMessage(), ite);
    }

    Object srcValue = srcList.getValue();
    // A null list value is returned as it is, after any cast to a list type.
    if (srcValue == null) {
      return srcList;
    }

    int listLength = Array.getLength(srcValue);

    // Drop Right of 1 off a List of n should return a List of n-1
    int returnLength = Math.max((listLength - tailCount), 0);

    // Only the first returnLength items are copied. For example, a list of 5 with a count of 2
    // keeps items 0 to 2, and a count of 7 clamps the length to 0, which gives an empty list of
    // the same type.
    Object emptyList = componentType.newArray(returnLength);
    for (int i = 0; i < returnLength; i++) {
      Object selectedValue = Array.get(srcValue, i);
      Array.set(emptyList, i, selectedValue);
    }

    return type.valueOf(emptyList);
  }
}
