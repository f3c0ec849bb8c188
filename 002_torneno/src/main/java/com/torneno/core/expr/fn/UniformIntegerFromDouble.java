package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;

/**
 * UniformIntegerFromDouble is a standard implementation of taking a double
 * and returning an integer
 *
 */
public abstract class UniformIntegerFromDouble extends PublicUniformFunction<Double, Integer> implements Constants {
  public UniformIntegerFromDouble() {
    // Null checking is on. Doubles map to integers, and a list gives a list.
    super(true, Type.DOUBLE, Type.LIST_OF_DOUBLE, Type.INTEGER,
            Type.LIST_OF_INTEGER);
  }
}
