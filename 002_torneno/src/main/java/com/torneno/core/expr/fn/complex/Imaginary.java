/*
 * Returns the imaginary part of a complex number as a double value.
 */
package com.torneno.core.expr.fn.complex;

import com.torneno.core.expr.fn.UniformDoubleFromComplex;

public class Imaginary extends UniformDoubleFromComplex {

  public Double op(com.torneno.core.data.Complex item) {
    return item.getImaginary();
  }

}
