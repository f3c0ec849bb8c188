package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;

/**
 * UniformStringFromInteger is a standard implementation of taking an integer
 * and returning a string
 *
 */
public abstract class UniformStringFromInteger extends PublicUniformFunction<Integer, String> implements Constants {
  public UniformStringFromInteger() {
    // Null checking is on. Integers map to strings, and a list gives a list.
    super(true, Type.INTEGER, Type.LIST_OF_INTEGER, Type.STRING,
            Type.LIST_OF_STRING);
  }
}
