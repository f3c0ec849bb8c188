package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.data.Complex;
import com.torneno.core.expr.portable.Type;

/**
 * Subclass of {@link UniformFunction} handling the pattern where a list of Complexs is converted
 * into a list of Complexs. This subclass also supports scalars, which means that nesting functions
 * are easier to define.
 */
public abstract class UniformComplexFromComplex extends PublicUniformFunction<Complex, Complex> implements
    Constants {

  public UniformComplexFromComplex() {
    // Complex in, Complex out, for both the scalar and the list shape.
    super(false, Type.COMPLEX, Type.LIST_OF_COMPLEX, Type.COMPLEX, Type.LIST_OF_COMPLEX);
  }

}
