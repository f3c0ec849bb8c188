/*
 * Casts a Number to a Fraction built from the number's int value, so any fractional part is lost;
 * for example a Double 2.9 gives new Fraction(2).
 */
package com.torneno.core.type.fraction;

import com.torneno.core.data.Fraction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastNumber extends Cast {
  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public <T> T cast(final Type<T> to, final Type from, final Object value, final Session session) {
    if (value == null) {
      return null;
    }
    // The inherited valueOf may return null on error, and that null is passed on.
    Number number = valueOf((Number) value);
    // Return null for valueOf error
    if (number == null) {
      return null;
    }
    return (T) new Fraction(number.intValue());
  }
}
