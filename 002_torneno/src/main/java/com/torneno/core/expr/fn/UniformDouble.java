package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;

/**
 * Subclass of {@link UniformFunction} handling the pattern where a list of doubles is converted
 * into a list of doubles. This subclass also supports scalars, which means that nesting functions
 * are easier to define.
 */
public abstract class UniformDouble extends PublicUniformFunction<Double, Double> implements Constants {

  private static final long serialVersionUID = 1L;

  public UniformDouble() {
    // Double in, double out, for both the scalar and the list shape.
    super(true, Type.DOUBLE, Type.LIST_OF_DOUBLE, Type.DOUBLE, Type.LIST_OF_DOUBLE);
  }

}
