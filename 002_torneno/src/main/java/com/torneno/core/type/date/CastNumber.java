package com.torneno.core.type.date;

import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.Tolerance;
import com.torneno.core.expr.portable.common.WarningDetection;

public class CastNumber extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return null;
    }

    // valueOf may yield null, which is treated like a null input.
    Number number = valueOf((Number) value);

    if (number == null) {
      return null;
    }

    int date;

    // Fractional sources go through dateFromDouble, so NaN and the infinities become sentinels and
    // fractions are floored; integral sources keep their int value.
    if ((number instanceof Double) || (number instanceof Float) || (number instanceof TimestampWithTimezone)) {
      date = dateFromDouble(number.doubleValue());
    } else {
      date = dateFromInt(number.intValue());
    }

    return (T) Integer.valueOf(date);
  }

  /**
   * NaN and the infinities map to the null, maximum and minimum date sentinels; values outside the
   * regular range raise a warning before being floored.
   */
  public static int dateFromDouble(double ts) {
    int date;

    if (Double.isNaN(ts)) {
      date = Integer.MIN_VALUE;
    } else if (ts == Double.POSITIVE_INFINITY) {
      date = Integer.MAX_VALUE;
    } else if (ts == Double.NEGATIVE_INFINITY) {
      // This is Integer.MIN_VALUE + 1, kept distinct from the null sentinel.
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

  /**
   * Warns about the date unless it is one of the null, maximum or minimum sentinels, and returns it unchanged.
   */
  public static int dateFromInt(int date) {
    // These must match the sentinels produced by dateFromDouble, so sentinel dates never warn.
    if ((date != Integer.MIN_VALUE) && (date != Integer.MAX_VALUE)
        && (date != -2147483647)) {
      WarningDetection.date(date);
    }

    return date;
  }

}
