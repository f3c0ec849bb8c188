/*
 * Converts any Number to the double type through the base class helper valueOfDouble.
 */
package com.torneno.core.type.doublefp;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

/**
 * Informal conversion from one type to another.
 */
public class CastNumber extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    // Null passes through as null, unlike the date cast, which yields NaN.
    if (value == null) return null;
    return (T) valueOfDouble((Number) value);
  }
}
