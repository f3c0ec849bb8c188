/*
 * Converts a DateWithTimezone to a Double through its doubleValue().
 */
package com.torneno.core.type.doublefp;

import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

/**
 * Informal conversion from one type to another.
 */
public class CastDateWithTimezone extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    // A missing date becomes NaN rather than null, so both paths return a Double.
    if (value == null) {
      return (T) Double.valueOf(Double.NaN);
    }
    // Any value that is not a DateWithTimezone fails this cast.
    DateWithTimezone v = (DateWithTimezone) value;
    return (T) Double.valueOf(v.doubleValue());
  }
}
