package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.UniformDouble;

public class FactorialDouble extends UniformDouble {

  public FactorialDouble() {
    super();
  }

  @Override
  public Double op(Double item) {
    return factorialDouble(item);
  }

  /**
   * The cast truncates toward zero, so 5.9 is treated as 5 and -0.5 as 0, which gives 1.
   */
  public final static Double factorialDouble(double n) {
    return factorialDouble((int)n);
  }
  
  /**
   * Double factorial n!!, the product n*(n-2)*... down to 1 or 2. For example, 7 gives 7*5*3*1 =
   * 105, 6 gives 6*4*2 = 48, and 0 gives 1. A negative gives null, and above 300 the result is
   * infinity.
   */
  public final static Double factorialDouble(int n) {
    if (0 > n) {
      return null;
    }
    if (n > 300) {
      return Double.POSITIVE_INFINITY;
    }
    
    /*
     * Define factorialDouble(n) = the product of positive (possibly non-consecutive) integers <= n
     * if 0 <= n:
     *   factorialDouble(n) = 1, n IN { 0, 1 }
     *   factorialDouble(n) = n*factorialDouble(n-2), n >= 2
     * For even N => p = n/2
     *   factorialDouble(n) = 2^p*factorial(p)
     * For odd N => p = ceil(n/2)
     *   factorialDouble(n) = product[ odd(1); odd(n)] = (2*p)!/(2^p*p!)
     */
    int p = ((n & 0x1) == 0) ? (n >> 1) : ((n + 2) >> 1); // number of factors n, n-2, ...
    double r = 1;
    for (int i = 0; i < p; i++) {
      r *= Math.floor(n - (2 * i));
    }
    return r;
  }
}
