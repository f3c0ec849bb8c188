package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;

/**
 * UniformStringCondenseNoNullCheck is a standard implementation of condensing strings
 * into a single string with no null checking
 *
 */
public abstract class UniformStringCondenseNoNullCheck extends PublicUniformFunction<String, String> implements Constants {
  public UniformStringCondenseNoNullCheck() {
    // All four types are string, so analysis always reports a scalar string, and null checking is
    // off.
    super(false, Type.STRING, Type.STRING, Type.STRING,
            Type.STRING);
  }
}
