/*
 * Parses text into a typed value and casts it to date-with-time-zone storage. Null or blank text
 * becomes an Integer.MIN_VALUE date in the session's time zone.
 */
package com.torneno.core.type.date_with_tz;

import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.core.type.ParseText;
import com.torneno.core.expr.portable.common.Session;

public class CastString extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return (T) new DateWithTimezone(Integer.MIN_VALUE, session.getTimeZone());
    }

    String string = String.valueOf(value).trim();

    // Trimming is done first, so input such as "   " counts as blank here rather than being
    // parsed.
    if (string.length() == 0) {
      return (T) new DateWithTimezone(Integer.MIN_VALUE, session.getTimeZone());
    }

    Value v = ParseText.parse(string, false, session);
    return (T) Type.DATE_WITH_TZ.castStorage(v, session);
  }

}
