/*
 * Casts a date with timezone to text. It takes the day value from getDate for the special-value
 * checks, but formats the whole DateWithTimezone as DATE_WITH_TZ through Text.format.
 */
package com.torneno.core.type.string;

import com.torneno.core.Localization;
import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.expr.fn.text.Text;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastDateWithTimezone extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return (T) "";
    }
    DateWithTimezone v = (DateWithTimezone)value;
    int ivalue = v.getDate();
    // These are the same special values as the plain date cast: MIN_VALUE gives an empty string,
    // and MAX_VALUE and -MAX_VALUE give signed infinity.
    if (ivalue == Integer.MIN_VALUE) {
      return (T) "";
    }
    if (ivalue == Integer.MAX_VALUE) {
      return (T) "\u221e";
    }
    if (ivalue == -Integer.MAX_VALUE) {
      return (T) "-\u221e";
    }

    String mask = null;
    try {
      mask = to.getDatatype().getMask();
    } catch (InvalidTypeException ignorable) {
      // do nothing
    }
    // A failed mask lookup leaves the mask null, so format falls back to the locale date pattern
    // when there is a session.
    return (T) format(v, session, mask);
  }

  private static String format(DateWithTimezone ddate, Session session, String mask) {
    if ((null == mask || 0 == mask.length()) && null != session) {
      mask = Localization.getDate(session.getLocale());
    }
    return Text.format(Type.DATE_WITH_TZ.valueOf(ddate), mask, session);
  }
}
