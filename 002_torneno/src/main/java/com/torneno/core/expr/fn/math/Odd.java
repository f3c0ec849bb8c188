package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.UniformIntegerFromDouble;

/**
 * ODD
 */
public class Odd extends UniformIntegerFromDouble {

  @Override
  public Integer op(Double item) {
    return odd(item);
  }

  /**
   * Rounds number away from zero to the nearest odd integer
   * 
   * @param x a <code>double</code>
   * @return number rounded away from zero to the nearest odd integer
   */
  public static int odd(double x) {

    if (x == Double.POSITIVE_INFINITY) {
      return Integer.MAX_VALUE;
    }

    if (x == Double.NEGATIVE_INFINITY) {
      return -2147483647;
    }

    int s = (x < 0) ? -1 : 1;
    int v = (int) (s * (Ceiling.ceiling(1.0 + Math.abs(x), 2.0) - 1));
    return (v == Integer.MIN_VALUE) ? -2147483647 : v;
  }
}
