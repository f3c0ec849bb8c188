/*
 * Absolute value per element: a BigRational keeps its exact form through its own abs, and any
 * other number goes through double, so -2.5 gives 2.5.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.data.BigRational;
import com.torneno.core.expr.fn.UniformDoubleOrBigRational;

public class Abs extends UniformDoubleOrBigRational {

  public Abs() {
    super();
  }

  @Override
  public Number op(Number item) {
    return item instanceof BigRational ?
        ((BigRational) item).abs() :
        Math.abs(item.doubleValue());
  }
}
