/*
 * Converts a time held as an integer count of milliseconds into a fraction of a day.
 */
package com.torneno.core.type.doublefp;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

/**
 * Informal conversion from one type to another.
 */
public class CastTime extends Cast {
  public static final double TIME_CONVERSION = 24 * 60 * 60 * 1000; // milliseconds in a day

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (null == value || INTEGER_NULL_OBJECT.equals(value)) {
      return null;
    }
    // intValue() drops any fraction first; the divisor is a double, so 43,200,000 gives 0.5 and
    // 86,400,000 gives 1.0.
    return (T) Double.valueOf(((Number) value).intValue() / TIME_CONVERSION);
  }
}
