package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;

/**
 * Subclass of {@link UniformFunction} handling the pattern where a list of doubles is converted to
 * a uniform list of booleans. This subclass also supports scalars, which means that nesting
 * functions are easier to define.
 */
public abstract class UniformBooleanFromDouble extends PublicUniformFunction<Double, Integer> implements
    Constants {

  public UniformBooleanFromDouble() {
    // Doubles in, booleans out; a list input gives a list of booleans.
    super(true, Type.DOUBLE, Type.LIST_OF_DOUBLE, Type.BOOLEAN, Type.LIST_OF_BOOLEAN);
  }
}
