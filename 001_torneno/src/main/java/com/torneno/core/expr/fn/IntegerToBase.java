package com.torneno.core.expr.fn;

import com.torneno.core.expr.portable.Type;

/**
 * Base conversion from a decimal integer: the first parameter is the number, the second the number
 * of places of the result.
 */
public abstract class IntegerToBase extends BaseConversion {

  public IntegerToBase() {
    super(Type.INTEGER, Type.INTEGER);
  }
}
