/*
 * Converts a numeric timestamp to a DateWithTimezone by passing its double value through
 * dateFromDouble. Null input gives Integer.MIN_VALUE in the session's zone.
 */
package com.torneno.core.type.date_with_tz;

import com.torneno.core.TimeZoneConstants;
import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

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
    // A real result is tagged with TimeZoneConstants.DEFAULT_TZ_ID, not the session's zone that
    // the null paths use.
    return (T) new DateWithTimezone(date, TimeZoneConstants.DEFAULT_TZ_ID);
  }
}
