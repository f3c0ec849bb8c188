package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;

/**
 * UniformStringNoNullCheck is a standard implementation of taking a string
 * and returning a string with no null checking
 *
 */
public abstract class UniformStringNoNullCheck extends PublicUniformFunction<String, String> implements Constants {
  public UniformStringNoNullCheck() {
    // Null checking is off. Strings map to strings, and a list gives a list.
    super(false, Type.STRING, Type.LIST_OF_STRING, Type.STRING,
            Type.LIST_OF_STRING);
  }
}
