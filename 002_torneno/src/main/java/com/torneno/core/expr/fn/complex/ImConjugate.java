/*
 * Returns the complex conjugate, a complex result computed item by item.
 */
package com.torneno.core.expr.fn.complex;

import com.torneno.core.expr.fn.UniformComplexFromComplex;

public class ImConjugate extends UniformComplexFromComplex {

  public com.torneno.core.data.Complex op(com.torneno.core.data.Complex item) {
    return item.conjugate();
  }

}
