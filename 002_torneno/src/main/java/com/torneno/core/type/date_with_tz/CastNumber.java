/*
 * Converts a number to a date that carries the session's time zone. Missing input gets the
 * Integer.MIN_VALUE date, and the day number comes from the shared date conversion helpers.
 */
package com.torneno.core.type.date_with_tz;

import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastNumber extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    // Null input does not return null here. It returns an Integer.MIN_VALUE date in the session
    // zone, so the session must not be null.
    if (value == null) {
      return (T) new DateWithTimezone(Integer.MIN_VALUE, session.getTimeZone());
    }

    Number number = valueOf((Number) value);

    if (number == null) {
      return (T) new DateWithTimezone(Integer.MIN_VALUE, session.getTimeZone());
    }

    int date;

    // Double, Float and TimestampWithTimezone values are floored through dateFromDouble, so 10.7
    // becomes day 10. Any other number keeps its integer value and is only checked for a warning.
    if ((number instanceof Double) || (number instanceof Float) || (number instanceof TimestampWithTimezone)) {
      date = com.torneno.core.type.date.CastNumber.dateFromDouble(number.doubleValue());
    } else {
      date = com.torneno.core.type.date.CastNumber.dateFromInt(number.intValue());
    }

    return (T) new DateWithTimezone(date, session.getTimeZone());
  }

}
