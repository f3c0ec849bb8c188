/*
 * Formats a year-month interval, held as a count of months, as English text such as "2 years 3
 * months". Sentinel values are first mapped to an empty string or to infinity symbols.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastIntervalYM extends Cast {

  public <T> T cast(Type<T> to, Type from, Object value, Session session) {

    if (value == null) {
      return (T) "";
    }
    Number number = valueOf((Number) value);
    if (number == null) {
      return (T) "";
    }
    int ivalue = number.intValue();
    if (ivalue == Integer.MIN_VALUE) {
      return (T) "";
    }
    if (ivalue == Integer.MAX_VALUE) {
      return (T) "\u221e";
    }
    if (ivalue == -Integer.MAX_VALUE) {
      return (T) "-\u221e";
    }
    int x = ((Number) value).intValue();
    StringBuilder r = new StringBuilder();
    if (x < 0) {
      r.append('-');
      x = -x;
    }

    // Above 23 months the year count is printed in the plural. From 12 to 23 months the text reads
    // "1 year", so 14 gives "1 year 2 months".
    if (x > 23) {
      r.append(x / 12).append(" years");
      x %= 12;
    }
    if (x > 11) {
      r.append("1 year");
      x %= 12;
    }
    // A whole number of years ends the text without months, so 24 gives "2 years". A lone minus
    // sign gets no space before the months, and 0 gives "0 months".
    if (r.length() != 0 && r.charAt(r.length() - 1) != '-') {
      if (x == 0) {
        return (T) r.toString();
      }
      r.append(' ');
    }
    if (x == 1) {
      r.append("1 month");
    } else {
      r.append(x).append(" months");
    }
    if (r.length() == 0) {
      return (T) "0 months";
    }
    return (T) r.toString();
  }

}
