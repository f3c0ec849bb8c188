/*
 * Converts text to a date by parsing the trimmed string into a typed value and then casting that
 * value to date storage.
 */
package com.torneno.core.type.date;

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

    // Text that is empty or only whitespace returns null, the same result as null input.
    if (string.length() == 0) {
      return null;
    }

    Value v = ParseText.parse(string, false, session);

    return (T) Type.DATE.castStorage(v, session);
  }

}
