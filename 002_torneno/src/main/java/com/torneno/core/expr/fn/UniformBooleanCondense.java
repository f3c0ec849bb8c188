package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;

/**
 * Subclass of {@link UniformFunction} handling the pattern where one or more lists of booleans are
 * reduced to a single boolean.
 */
public abstract class UniformBooleanCondense extends PublicUniformFunction implements Constants {

  public UniformBooleanCondense() {
    // The result stays a single BOOLEAN even for list input.
    super(true, Type.BOOLEAN, Type.LIST_OF_BOOLEAN, Type.BOOLEAN, Type.BOOLEAN);
  }
}
