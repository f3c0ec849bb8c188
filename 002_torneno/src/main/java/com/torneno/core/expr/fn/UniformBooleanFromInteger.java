package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;

/**
 * Subclass of {@link UniformFunction} handling the pattern where a list of integers is converted to
 * a uniform list of booleans. This subclass also supports scalars, which means that nesting
 * functions are easier to define.
 */
public abstract class UniformBooleanFromInteger extends PublicUniformFunction<Integer, Integer> implements
    Constants {

  public UniformBooleanFromInteger() {
    // Integers in, booleans out; a list input gives a list of booleans.
    super(true, Type.INTEGER, Type.LIST_OF_INTEGER, Type.BOOLEAN, Type.LIST_OF_BOOLEAN);
  }

}
