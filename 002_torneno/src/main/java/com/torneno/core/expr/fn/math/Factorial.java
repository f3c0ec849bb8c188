/*
 * Factorial per element, with a double version and a capped int version. A BigRational goes
 * through the int version and is rebuilt as a BigRational. A Double uses the double version, and
 * any other Number uses the int version. Negative inputs give null.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.data.BigRational;
import com.torneno.core.expr.fn.UniformDoubleOrBigRational;

public class Factorial extends UniformDoubleOrBigRational {

  public Factorial() {
    super();
  }

  @Override
  public Number op(Number item) {
    if (item instanceof BigRational) {
      Integer f = factorial(item.intValue());
      return f == null ? null : BigRational.valueOf(f.intValue());
    }
    if (item instanceof Double) 
      return factorial(item.doubleValue());
    return factorial(item.intValue());
  }

  public final static Double factorial(double n) {
    // Above 170 the result is positive infinity, since 171! exceeds the largest double; a
    // fractional input is cut down by the loop bound, so 3.5 gives 2 * 3 = 6.
    if (n > 170) {
      return Double.POSITIVE_INFINITY;
    }
    if (n < 0) {
      return null;
    }
    double r = 1.0;
    for (int i=2; i <= n; i++) {
      r *= i;
    }
    return r;
  }

  private final static Integer factorial(int n) {
    if (n > 170) {
      return Integer.MAX_VALUE;
    }
    if (n < 0) {
      return null;
    }
    int r = 1;
    for (int i=2; i <= n; i++) {
      // Checking before each multiplication caps the result at Integer.MAX_VALUE instead of
      // letting it wrap; 13! is the first value to hit the cap.
      if (r > Integer.MAX_VALUE / i) {
        return Integer.MAX_VALUE;
      }
      r *= i;
    }
    return r;
  }
}
