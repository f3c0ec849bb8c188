/*
 * Formats a day-second interval, held as a number of days with a fractional part, as
 * days::hh:mm:ss.mmm, with a leading minus for negative values. timebasic turns the day's
 * millisecond remainder into the clock fields.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.Tolerance;

public class CastIntervalDS extends Cast
{
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
  {
    if (value == null)
      return (T) "";
    // NaN and the infinities are mapped to text before any arithmetic.
    Number n = valueOf((Number) value);
    if (n == null)
      return (T) "";
    double nvalue = n.doubleValue();
    if (Double.isNaN(nvalue))
      return (T) "";
    if (Double.POSITIVE_INFINITY == nvalue)
      return (T) "\u221E";
    if (Double.NEGATIVE_INFINITY == nvalue)
      return (T) "-\u221E";
    StringBuilder r = new StringBuilder();
    // The sign is written first and the rest works on the magnitude, so the clock fields are built
    // from a non-negative value.
    double x = ((Number) value).doubleValue();
    if (x < 0) {
      r.append('-');
      x = -x;
    }
    
    int days = Tolerance.floor(x);
    // The fractional day is scaled to milliseconds, e.g. 1.5 gives 43200000 ms, which prints as
    // 12:00:00.000 after the day count.
    double fraction = x % 1;    
    int ms = Tolerance.floor(24 * 60 * 60 * 1000 * fraction);
 
    // A day count equal to Integer.MAX_VALUE prints as 0I.
    if (days == Integer.MAX_VALUE)
    	r.append("0I");
    else if (days == -Integer.MAX_VALUE)
    	r.append("-0I");
    else
    	r.append(days);
    
    r.append("::").append(timebasic(ms));
 
    return (T) r.toString();
  }
  
  /**
   * Splits milliseconds into hours, minutes, seconds and millis by repeated division and
   * remainder; hours are not wrapped at 24, and MIN_VALUE gives empty text.
   */
  public static String timebasic(int value) {
    if (value == Integer.MIN_VALUE)
      return "";
    int h = value / 3600000;
    value = value % 3600000;
    if (value < 0) {
      value = value + 3600000;
    }
    int m = value / 60000;
    value = value % 60000;
    if (value < 0) {
      value = value + 60000;
    }
    int s = value / 1000;
    value = value % 1000;
    if (value < 0)  {
      value = value + 1000;
    }
    int ms = value % 1000;
    if (ms < 0)  {
      value = value + 1000;
    }
     // Each field is zero-padded, e.g. 3723004 gives 01:02:03.004.
     return String.format("%02d:%02d:%02d.%03d",h,m,s,ms);
  }
}
