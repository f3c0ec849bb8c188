package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;

/**
 * Base class for functions that condense integer values into a single integer.
 *
 */

public abstract class UniformIntegerCondense extends PublicUniformFunction implements Constants {
  public UniformIntegerCondense() {
    // The return list type equals the return type, so analysis always reports a scalar integer.
    super(true, Type.INTEGER, Type.LIST_OF_INTEGER, Type.INTEGER,
            Type.INTEGER);
  }
}
