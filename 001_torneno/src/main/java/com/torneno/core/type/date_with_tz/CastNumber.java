/*
 * Converts numbers to a DateWithTimezone in the session's time zone, reusing the helpers in
 * date.CastNumber. Fractional kinds go through dateFromDouble and all other numbers through
 * dateFromInt.
 */
package com.torneno.core.type.date_with_tz;

import com.torneno.core.data.BigNumber;
import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastNumber extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      // Null does not produce null here but a DateWithTimezone holding Integer.MIN_VALUE, the same
      // value dateFromDouble gives for NaN.
      return (T) new DateWithTimezone(Integer.MIN_VALUE, session.getTimeZone());
    }
    Number number = valueOf((Number) value);
    if (number == null) {
      return (T) new DateWithTimezone(Integer.MIN_VALUE, session.getTimeZone());
    }
    int date;
    if (number instanceof Double || number instanceof Float || number instanceof BigNumber || number instanceof TimestampWithTimezone) {
      date = com.torneno.core.type.date.CastNumber.dateFromDouble(number.doubleValue());
    } else {
      date = com.torneno.core.type.date.CastNumber.dateFromInt(number.intValue());
    }
    // session.getTimeZone is read on every path, so the session must not be null.
    return (T) new DateWithTimezone(date, session.getTimeZone());
  }

}
