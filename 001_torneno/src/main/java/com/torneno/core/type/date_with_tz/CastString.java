/*
 * Parses trimmed text with ParseText and casts the parsed value to DATE_WITH_TZ storage.
 */
package com.torneno.core.type.date_with_tz;

import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.ParseText;

public class CastString extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      // Null or blank input yields a DateWithTimezone of Integer.MIN_VALUE in the session's zone
      // instead of null, matching the number casts in this package.
      return (T) new DateWithTimezone(Integer.MIN_VALUE, session.getTimeZone());
    }
    String string = String.valueOf(value).trim();
    if (string.length() == 0) {
      return (T) new DateWithTimezone(Integer.MIN_VALUE, session.getTimeZone());
    }
    Value v = ParseText.parse(string, false, session);
    return (T) Type.DATE_WITH_TZ.castStorage(v, session);
  }

}
