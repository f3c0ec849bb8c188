package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;

/**
 * UniformIntegerFromString is a standard implementation of taking a string
 * and returning an integer
 *
 */
public abstract class UniformIntegerFromString extends PublicUniformFunction<String, Integer> implements Constants {
  public UniformIntegerFromString() {
    // Null checking is on. Strings map to integers, and a list gives a list.
    super(true, Type.STRING, Type.LIST_OF_STRING, Type.INTEGER,
            Type.LIST_OF_INTEGER);
  }
}
