/*
 * Formats a day-second interval, held as a fractional number of days, as text of the form
 * days::HH:mm:ss.SSS. NaN becomes an empty string and infinities become infinity symbols;
 * timebasic builds the clock part.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.Tolerance;
import com.torneno.core.type.Cast;

public class CastIntervalDS extends Cast {

  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return (T) "";
    }
    Number number = valueOf((Number) value);
    if (number == null) {
      return (T) "";
    }
    double dvalue = number.doubleValue();
    if (Double.isNaN(dvalue)) {
      return (T) "";
    }
    if (Double.POSITIVE_INFINITY == dvalue) {
      return (T) "\u221e";
    }
    if (Double.NEGATIVE_INFINITY == dvalue) {
      return (T) "-\u221e";
    }
    StringBuilder r = new StringBuilder();
    double x = ((Number) value).doubleValue();
    if (x < 0.0D) {
      r.append('-');
      x = -x;
    }
    int days = Tolerance.floor(x);

    double fraction = x % 1.0D;
    // The fractional day is scaled to milliseconds. For example, 1.5 gives days 1 and ms 43200000,
    // which prints as 1::12:00:00.000.
    int ms = Tolerance.floor(86400000.0D * fraction);

    // A day count equal to MAX_VALUE or its negation is printed as a 0I marker instead of digits.
    if (days == Integer.MAX_VALUE) {
      r.append("0I");
    } else if (days == -Integer.MAX_VALUE) {
      r.append("-0I");
    } else {
      r.append(days);
    }

    r.append("::").append(timebasic(ms));
    return (T) r.toString();
  }

  /**
   * Splits a millisecond count into hours, minutes, seconds and milliseconds. Integer.MIN_VALUE
   * yields an empty string, and hours are not wrapped at 24.
   */
  public static String timebasic(int ms) {
    if (ms == Integer.MIN_VALUE) {
      return "";
    }

    int h = ms / 3600000;
    int value = ms % 3600000;
    if (value < 0) {
      value += 3600000;
    }
    int m = value / 60000;
    value %= 60000;
    if (value < 0) {
      value += 60000;
    }
    int s = value / 1000;
    value %= 1000;
    if (value < 0) {
      value += 1000;
    }
    int relms = value % 1000;
    if (relms < 0) {
      value += 1000;
    }
    return String.format("%02d:%02d:%02d.%03d", new Object[] {
        Integer.valueOf(h), Integer.valueOf(m), Integer.valueOf(s), Integer.valueOf(relms)
    });
  }

}
