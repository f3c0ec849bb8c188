/*
 * Wraps a number as a timestamp in the session's zone; null gives NaN. Integer and
 * DateWithTimezone values use the int sentinel mapping, and other numbers pass through the double
 * warning check.
 */
package com.torneno.core.type.timestamp_with_tz;

import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastNumber extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return (T) new TimestampWithTimezone(Double.NaN, session.getTimeZone());
    }
    Number number = valueOf((Number) value);
    if (number == null) {
      return (T) new TimestampWithTimezone(Double.NaN, session.getTimeZone());
    }
    double ts = (!(number instanceof Integer) && !(number instanceof DateWithTimezone))
        ? com.torneno.core.type.timestamp.CastNumber.timestampFromDouble(number.doubleValue())
        : com.torneno.core.type.timestamp.CastNumber.timestampFromInt(number.intValue());
    // The session zone is used even when number is a DateWithTimezone; that value's own zone is
    // never read.
    return (T) new TimestampWithTimezone(ts, session.getTimeZone());
  }
}
