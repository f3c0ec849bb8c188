/*
 * Converts a timestamp that has a time zone into a date in that same zone by flooring its
 * timestamp.
 */
package com.torneno.core.type.date_with_tz;

import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastTimestampWithTimezone extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return (T) new DateWithTimezone(Integer.MIN_VALUE, session.getTimeZone());
    }

    TimestampWithTimezone ts = (TimestampWithTimezone) value;
    int date = com.torneno.core.type.date.CastNumber.dateFromDouble(ts.getTimestamp());
    // The zone is taken from the source value rather than from the session, which is used only for
    // null input.
    return (T) new DateWithTimezone(date, ts.getTimeZone());
  }

}
