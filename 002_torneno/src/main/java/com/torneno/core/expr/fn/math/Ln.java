/*
 * Takes the natural logarithm with Math.log, so zero gives negative infinity and negatives NaN.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.UniformDouble;

/**
 * Natural logarithm function
 */
public class Ln extends UniformDouble {

  @Override
  public Double op(Double item) {
    return Double.valueOf(Math.log(item.doubleValue()));
  }

}
