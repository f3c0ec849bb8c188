/*
 * Converts a plain timestamp number to a date with a time zone. The day number is floored through
 * dateFromDouble.
 */
package com.torneno.core.type.date_with_tz;

import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastTimestamp extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return (T) new DateWithTimezone(Integer.MIN_VALUE, session.getTimeZone());
    }

    Number number = valueOf((Number) value);

    if (number == null) {
      return (T) new DateWithTimezone(Integer.MIN_VALUE, session.getTimeZone());
    }

    int date = com.torneno.core.type.date.CastNumber.dateFromDouble(number.doubleValue());
    // A real timestamp is labelled with DEFAULT_TZ_ID, but a missing one gets the session's zone.
    // So the two cases can carry different zones.
    return (T) new DateWithTimezone(date, DEFAULT_TZ_ID);
  }

}
