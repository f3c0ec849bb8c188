package com.torneno.core.type.timestamp;

import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.WarningDetection;

public class CastNumber extends Cast {

  public CastNumber() {
  }

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return null;
    }
    Number number = valueOf((Number) value);
    if (number == null) {
      return null;
    }
    // Integer and DateWithTimezone values are date integers, so their sentinels map to NaN or
    // infinity. Every other Number is taken as a double timestamp.
    double ts = (!(number instanceof Integer) && !(number instanceof DateWithTimezone))
        ? timestampFromDouble(number.doubleValue())
        : timestampFromInt(number.intValue());
    return (T) Double.valueOf(ts);
  }

  /**
   * Checks finite values for date warnings and returns the value unchanged.
   * NaN and infinite values are returned without checks.
   */
  public static double timestampFromDouble(double ts) {
    if (Double.isNaN(ts) || Double.isInfinite(ts)) {
      return ts;
    }
    // Only finite values reach the warning check.
    WarningDetection.date(ts);
    return ts;
  }

  /**
   * Returns NaN if date is Integer.MIN_VALUE (null date), positive infinity if
   * date is Integer.MAX_VALUE, negative infinity if date is Integer.MIN_VALUE + 1,
   * and otherwise checks the value for date warnings and returns it.
   */
  public static double timestampFromInt(int date) {
    if (date == Integer.MIN_VALUE) {
      return Double.NaN;
    }
    if (date == Integer.MAX_VALUE) {
      return Double.POSITIVE_INFINITY;
    }
    // Integer.MIN_VALUE + 1, the negative-infinity sentinel.
    if (date == -2147483647) {
      return Double.NEGATIVE_INFINITY;
    }
    WarningDetection.date(date);
    // Any other date integer widens to double unchanged.
    return date;
  }
}
