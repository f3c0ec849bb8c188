/*
 * Returns a list rotated by a count, so result element i is input element (i + count) modulo the
 * length. Positive counts move elements toward the front and negative counts toward the back.
 * Non-list values and null lists are returned unchanged.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class Rotate extends PublicFunction {
  public static final String FN_NAME = "rotate";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {

    check(value, 2, 2);

    // The list is the first argument and the rotation amount is the second.
    Value source = value[0];
    Type type = source.getType();

    // The count is read before the list check, so it is converted even when the first argument is
    // not a list.
    int rotate = value[1].intValue();
    Type typeOf;
    try {
      if (!type.isListType())
        return source;
      typeOf = type.typeOf();
    } catch (InvalidTypeException ex) {
      throw new FunctionException("Invalid type: " + ex.getMessage(), ex);
    }

    Object sourceArray = source.getValue();

    // type is an array and is null
    if (sourceArray == null)
      return source;

    int length = source.getLength();
    Object[] targetArray = typeOf.newArray(length);

    // A negative count is mapped to its non-negative equivalent: length 5 and rotate -2 give -2 %
    // 5 = -2, then 5 - 2 = 3. The length guard avoids a modulo by zero on an empty list.
    if (rotate < 0 && length > 0)
      rotate = length + (rotate % length);

    for (int i = 0; i < length; i++) {
      // Reducing on every pass keeps the index in range and wraps it from the last element back to
      // 0. Example: length 4 and rotate 6 read elements 2, 3, 0 and 1. An empty list never enters
      // the loop.
      rotate = rotate % length;
      Object item = source.getElementAt(rotate);
      targetArray[i] = item;
      rotate++;
    }

    return type.valueOf(targetArray);
  }
}
