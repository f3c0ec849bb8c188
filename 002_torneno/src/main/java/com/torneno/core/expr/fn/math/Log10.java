package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.UniformDouble;

/**
 * Log 10 function
 */
public class Log10 extends UniformDouble {

  /**
   * Creates a new <code>Log10</code> function
   */
  public Log10() {
    
  }

  @Override
  public Double op(Double item) {
    return Double.valueOf(Math.log10(item.doubleValue()));
  }
}
