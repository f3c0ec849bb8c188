/*
 * Parses trimmed text with ParseText and converts the parsed Value to DATE storage. Null or blank
 * text gives null.
 */
package com.torneno.core.type.date;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.ParseText;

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
    // The parsed Value can be of any type; Type.DATE.castStorage performs the conversion into the
    // date form.
    Value v = ParseText.parse(string, false, session);
    return (T) Type.DATE.castStorage(v, session);
  }

}
