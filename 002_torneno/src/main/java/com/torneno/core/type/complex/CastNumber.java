/*
 * Converts a Number into a Complex built from its double value after the inherited valueOf; a null
 * input, or a null from valueOf, yields null.
 */
package com.torneno.core.type.complex;

import com.torneno.core.data.Complex;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastNumber extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return null;
    }
    Number number = valueOf((Number) value);
    if (number == null) {
      return null;
    }
    return (T) new Complex(number.doubleValue());
  }
}
