package com.torneno.core.expr.fn;

import com.torneno.core.expr.portable.Type;

/**
 * Base conversion from a number written as text in another base: the first parameter is the text,
 * the second the number of places of the result.
 */
public abstract class StringToBase extends BaseConversion {

  public StringToBase() {
    super(Type.STRING, Type.INTEGER);
  }
}
