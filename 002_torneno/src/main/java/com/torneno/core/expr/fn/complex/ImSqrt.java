/*
 * Returns the complex square root of each complex item it receives.
 */
package com.torneno.core.expr.fn.complex;

import com.torneno.core.expr.fn.UniformComplexFromComplex;

public class ImSqrt extends UniformComplexFromComplex {
  public com.torneno.core.data.Complex op(com.torneno.core.data.Complex item) {
    return item.sqrt();
  }
}
