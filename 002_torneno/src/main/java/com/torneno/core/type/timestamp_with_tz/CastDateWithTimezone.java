/*
 * Converts a date with timezone into a timestamp with timezone that keeps the value's own zone.
 * Null gives a NaN timestamp in the session's zone.
 */
package com.torneno.core.type.timestamp_with_tz;

import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastDateWithTimezone extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return (T) new TimestampWithTimezone(Double.NaN, session.getTimeZone());
    }
    DateWithTimezone ts = (DateWithTimezone) value;
    // Sentinel ints map through timestampFromInt, so Integer.MAX_VALUE becomes positive infinity.
    return (T) new TimestampWithTimezone(
      com.torneno.core.type.timestamp.CastNumber.timestampFromInt(ts.intValue()),
      ts.getTimeZone());
  }

}
