/*
 * Converts a TimestampWithTimezone to a DateWithTimezone that keeps the timestamp's own zone.
 */
package com.torneno.core.type.date_with_tz;

import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastTimestampWithTimezone extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return (T) new DateWithTimezone(Integer.MIN_VALUE, session.getTimeZone());
    }

    TimestampWithTimezone ts = (TimestampWithTimezone) value;
    // The timestamp goes through dateFromDouble, so NaN or infinite timestamps become the sentinel
    // ints and values beyond the bounds raise warnings.
    int date = com.torneno.core.type.date.CastNumber.dateFromDouble(ts.getTimestamp());
    return (T) new DateWithTimezone(date, ts.getTimeZone());
  }

}
