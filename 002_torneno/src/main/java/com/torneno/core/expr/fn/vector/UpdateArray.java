/*
 * Narrows Update to exactly three parameters and checks them first. It rejects a first parameter
 * that is not a list, and indices that are not integers, with descriptive errors. Only then does
 * it hand the write to Update.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class UpdateArray extends Update implements Constants {

  @Override
  public Value eval(EvalPath evalPath, Value[] parms, AppianScriptContext context) {
    check(parms, 3, 3);

    Value array = parms[0];
    if (!isListOrNullType(array)) {
      throw new ExpressionRuntimeException(
          String.format("An array is expected as the first parameter. Received %s", array.getType()));
    }
    Value idx = parms[1];
    if (!isValidIndices(idx)) {
      throw new ExpressionRuntimeException(String.format(
          "The indices are not of the expected type. Type of indices: %s. Type expected: %s",
          idx.getType(), Type.LIST_OF_INTEGER));
    }

    return super.eval(evalPath, parms, context);
  }

  /**
   * An InvalidTypeException while reading the type counts as not a list, so it surfaces as the
   * array-expected error.
   */
  private static boolean isListOrNullType(Value in) {
    try {
      return in.getType().isListType();
    } catch (InvalidTypeException e) {
      return false;
    }
  }

  /**
   * Accepts null indices, any value whose element type has an integer foundation, and an empty
   * array of any element type. A failed type lookup rejects the indices.
   */
  private static boolean isValidIndices(Value in) {
    try {
      Type indicesType = in.getType().typeOf().getFoundation();
      Object in_value = in.getValue();
      return in.isNull() || Type.INTEGER.equals(indicesType)
          || (in_value.getClass().isArray() && Array.getLength(in.getValue()) == 0);
    } catch (InvalidTypeException e) {
      return false;
    }
  }
}
