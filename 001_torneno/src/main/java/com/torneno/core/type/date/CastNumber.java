/*
 * Converts numbers to the integer form used for dates. Double, Float, BigNumber and
 * TimestampWithTimezone go through dateFromDouble, which maps NaN and the infinities to sentinel
 * ints. Other numbers go through dateFromInt. Both static helpers are also reused by the
 * date-with-timezone casts.
 */
package com.torneno.core.type.date;

import com.torneno.core.data.BigNumber;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.Tolerance;
import com.torneno.core.expr.portable.common.WarningDetection;
import com.torneno.core.type.Cast;

public class CastNumber extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return null;
    }
    Number number = valueOf((Number) value);
    // A null from valueOf is passed on as a null date, just like a null input.
    if (number == null) {
      return null;
    }

    int date;
    if (number instanceof Double || number instanceof Float || number instanceof BigNumber || number instanceof TimestampWithTimezone) {
      date = dateFromDouble(number.doubleValue());
    } else {
      date = dateFromInt(number.intValue());
    }
    return (T) Integer.valueOf(date);
  }

  public static int dateFromDouble(double ts) {
    int date;
    // NaN, positive infinity and negative infinity map to Integer.MIN_VALUE, Integer.MAX_VALUE and
    // -2147483647 (MIN_VALUE + 1). Those same three values are the ones dateFromInt exempts from
    // warnings.
    if (Double.isNaN(ts)) {
      date = Integer.MIN_VALUE;
    } else if (ts == Double.POSITIVE_INFINITY) {
      date = Integer.MAX_VALUE;
    } else if (ts == Double.NEGATIVE_INFINITY) {
      date = -2147483647;
    } else if (ts >= 2.909155E06) {
      WarningDetection.date(ts);
      date = Tolerance.floor(ts);
    } else if (ts <= -378026.0) {
      WarningDetection.date(ts);
      date = Tolerance.floor(ts);
    } else {
      date = Tolerance.floor(ts);
    }
    return date;
  }

  public static int dateFromInt(int date) {
    // Unlike dateFromDouble, there is no bound test here: every int except the three sentinels is
    // handed to WarningDetection.date.
    if (date != Integer.MIN_VALUE && date != Integer.MAX_VALUE && date != -2147483647) {
      WarningDetection.date(date);
    }
    return date;
  }

}
