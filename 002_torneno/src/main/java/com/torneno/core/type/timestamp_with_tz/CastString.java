/*
 * Parses trimmed text into a timestamp with timezone through ParseText and TIMESTAMP_WITH_TZ
 * storage. Null or blank text yields a NaN timestamp in the session's zone rather than null, and
 * parse exceptions propagate.
 */
package com.torneno.core.type.timestamp_with_tz;

import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.core.type.ParseText;
import com.torneno.core.expr.portable.common.Session;

public class CastString extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return (T) new TimestampWithTimezone(Double.NaN, session.getTimeZone());
    }
    String string = String.valueOf(value).trim();
    // Whitespace-only text counts as blank once trimmed.
    if (string.length() == 0) {
      return (T) new TimestampWithTimezone(Double.NaN, session.getTimeZone());
    }
    Value v = ParseText.parse(string, false, session);
    return (T) Type.TIMESTAMP_WITH_TZ.castStorage(v, session);
  }
}
