package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.UniformIntegerFromDouble;

/**
 * INT/TRUNC
 */
public class Int extends UniformIntegerFromDouble {

  @Override
  public Integer op(Double x) {
    return trunc(x);
  }
  
  /**
   * Does the basic truncation work of this function.
   * TRUNC(-2147483648) = -2147483647
   * TRUNC(2147483647.9999999) = 2147483647
   * TRUNC(-Infinity) = -2147483647
   * 
   * @param x the double being truncated
   */
  public static int trunc(double x) {
    if (x == Double.POSITIVE_INFINITY) {
      return Integer.MAX_VALUE;
    }

    if (x == Double.NEGATIVE_INFINITY) {
      return -2147483647;
    }

    if (Double.isNaN(x)) {
      // NaN has no integer result
      throw new NullPointerException("Invalid function result (contains null)");
    }

    int v = (int) Math.floor(x);
    return (v == Integer.MIN_VALUE) ? -2147483647 : v;
  }
}
