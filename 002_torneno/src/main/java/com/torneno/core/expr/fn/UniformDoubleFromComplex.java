package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.data.Complex;
import com.torneno.core.expr.portable.Type;

/**
 * Subclass of {@link UniformFunction} handling the pattern where a list of Complexs is converted
 * into a list of doubles. This subclass also supports scalars, which means that nesting functions
 * are easier to define.
 */
public abstract class UniformDoubleFromComplex extends PublicUniformFunction<Complex, Double> implements
    Constants {

  public UniformDoubleFromComplex() {
    // Complex in, double out; a list input gives a list of doubles.
    super(false, Type.COMPLEX, Type.LIST_OF_COMPLEX, Type.DOUBLE, Type.LIST_OF_DOUBLE);
  }

}
