/*
 * Computes the double factorial n!!, the product n·(n-2)·(n-4)… down to 1 or 2, as a double. A
 * double argument is truncated to int first.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformDouble;

import java.util.Set;

public class FactorialDouble extends UniformDouble {
  public static final String FN_NAME = "factdouble";

  @Override
  public Double op(Double item) {
    return factorialDouble(item.doubleValue());
  }

  public static final Double factorialDouble(double n) {
    return factorialDouble((int)n);
  }

  public static final Double factorialDouble(int n) {
    if (0 > n) return null;
    if (n > 300) return Double.POSITIVE_INFINITY;
    // p is the number of factors: n=6 gives 3 (6·4·2=48), n=5 gives 3 (5·3·1=15), and n=0 gives 0,
    // which leaves r at 1.
    int p = ( n & 1)==0 ? n >> 1 : ( n + 2 ) >> 1;
    double r = 1;
    for(int i=0;i<p;i++)
      r *= Math.floor(n-2*i);
    return r;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
      return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }

}
