/*
 * Rounds away from zero to an even integer by applying Ceiling.ceiling with step 2 to the
 * magnitude and restoring the sign, so 3.1 gives 4 and -3 gives -4. Results that would be
 * Integer.MIN_VALUE become MIN_VALUE + 1.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.UniformIntegerFromDouble;

public class Even extends UniformIntegerFromDouble {

  public Even() {
    super();
  }

  @Override
  public Integer op(Double item) {
    return even(item);
  }

  public static int even(double x) {
    if (x == Double.POSITIVE_INFINITY) {
      return Integer.MAX_VALUE;
    }
    if (x == Double.NEGATIVE_INFINITY) {
      return Integer.MIN_VALUE + 1;
    }
    int s = x < 0 ? -1 : 1;
    int v = (int)(s * Ceiling.ceiling(Math.abs(x), 2));
    return v==Integer.MIN_VALUE ? Integer.MIN_VALUE + 1 : v;
  }
}
