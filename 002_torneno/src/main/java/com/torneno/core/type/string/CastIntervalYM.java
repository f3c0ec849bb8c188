/*
 * Formats a year-month interval, held as a count of months, as English text such as "2 years 6
 * months".
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastIntervalYM extends
    Cast
{
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
  {
    if (value == null)
      return (T) "";
    Number n = valueOf((Number) value);
    if (n == null)
      return (T) "";
    int nvalue = n.intValue();
    if (nvalue == Integer.MIN_VALUE)
      return (T) "";
	if (nvalue == Integer.MAX_VALUE)
		return (T) "\u221E";
	if (nvalue == -Integer.MAX_VALUE)
		return (T) "-\u221E";
    // Works on the magnitude after writing the sign.
    int x = ((Number) value).intValue();
    StringBuilder r = new StringBuilder();
    if (x < 0) {
      r.append('-');
      x = -x;
    }
    // Counts of 24 months or more print whole years and counts of 12 to 23 print "1 year"; either
    // way, x keeps only the leftover months.
    if (x > 23) {
      r.append(x / 12).append(" years");
      x = x % 12;
    }
    if (x > 11) {
      r.append("1 year");
      x = x % 12;
    }
    // After a year part, an exact number of years stops here (e.g. 12 gives "1 year"); otherwise a
    // space separates the months (e.g. 30 gives "2 years 6 months").
    if (r.length() != 0 && r.charAt(r.length() - 1) != '-') {
      if (x == 0)
        return (T) r.toString();
      r.append(' ');
    }
    // Singular for exactly one month, so -1 gives "-1 month" and 0 gives "0 months".
    if (x == 1)
      r.append("1 month");
    else
      r.append(x).append(" months");
    if (r.length() == 0)
      return (T) "0 months";
    return (T) r.toString();
  }
}
