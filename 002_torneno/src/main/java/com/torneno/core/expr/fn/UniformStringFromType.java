package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;

/**
 * UniformStringFromType is a standard implementation of taking a type
 * and returning a string
 *
 */
public abstract class UniformStringFromType extends PublicUniformFunction<Type, String> implements Constants {
  public UniformStringFromType() {
    // Null checking is on. Types map to strings, and a list gives a list.
    super(true, Type.TYPE, Type.LIST_OF_TYPE, Type.STRING,
            Type.LIST_OF_STRING);
  }
}
