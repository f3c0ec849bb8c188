/*
 * Turns a time held as a Number into a fraction of a day, dividing its int value by the
 * milliseconds in one day.
 */
package com.torneno.core.type.doublefp;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastTime extends Cast {
  /**
   * 24 × 60 × 60 × 1000 = 86,400,000, so 43,200,000 becomes 0.5.
   */
  public static final double TIME_CONVERSION = 24d * 60 * 60 * 1000;

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override public <T> T cast(final Type<T> to, final Type from, final Object value, final Session session) {
    // Both null and the Constants.INTEGER_NULL_OBJECT value map to null.
    if (value == null || com.torneno.core.Constants.INTEGER_NULL_OBJECT.equals(value)) {
      return null;
    }
    return (T) Double.valueOf(((Number)value).intValue() / TIME_CONVERSION);
  }
}
