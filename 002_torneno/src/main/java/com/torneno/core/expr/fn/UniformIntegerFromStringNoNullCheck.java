package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;

/**
 * UniformIntegerFromStringNoNullCheck is a standard implementation of taking a string
 * and returning an integer with no null checking
 *
 */
public abstract class UniformIntegerFromStringNoNullCheck extends PublicUniformFunction<String, Integer> implements Constants {
  public UniformIntegerFromStringNoNullCheck() {
    // Same types as UniformIntegerFromString, but with null checking turned off by the first
    // argument.
    super(false, Type.STRING, Type.LIST_OF_STRING, Type.INTEGER,
            Type.LIST_OF_INTEGER);
  }
}
