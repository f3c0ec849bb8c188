/*
 * Maps an integer to the integer-coded boolean for oddness, with null counting as not odd.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.UniformBooleanFromInteger;

public class IsOdd extends UniformBooleanFromInteger {
  public final static String FN_NAME = "isodd";

  @Override
  public Integer op(Integer item) {
    return isOdd(item);
  }

  public static Integer isOdd(Integer item) {
    if (item == null)
      return Constants.BOOLEAN_FALSE;
    // Math.abs leaves MIN_VALUE negative, and the value is even, so false is returned directly.
    if (item == Integer.MIN_VALUE) {
      // Avoid problems with -MIN_VALUE = MIN_VALUE
      return Constants.BOOLEAN_FALSE;
    }
    if ((Math.abs(item) & 1) == 1)
      return Constants.BOOLEAN_TRUE;
    return Constants.BOOLEAN_FALSE;
  }

}
