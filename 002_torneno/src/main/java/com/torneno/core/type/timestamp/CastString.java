/*
 * Parses trimmed text through ParseText and TIMESTAMP storage. Null or blank text gives null, and
 * parse exceptions propagate, since nothing falls back to a numeric format as the time cast does.
 */
package com.torneno.core.type.timestamp;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.core.type.ParseText;
import com.torneno.core.expr.portable.common.Session;

public class CastString extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return null;
    }
    String string = String.valueOf(value).trim();
    if (string.length() == 0) {
      return null;
    }
    Value v = ParseText.parse(string, false, session);
    return (T) Type.TIMESTAMP.castStorage(v, session);
  }
}
