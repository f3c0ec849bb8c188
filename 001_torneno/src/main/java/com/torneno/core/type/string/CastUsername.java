/*
 * Renders a username value as its toString text, with null giving the empty string; no quoting or
 * trimming is applied.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastUsername extends Cast {

  public static final boolean castUsernameQuotes = false;

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return (T) ""; // null => ""
    }

    String string = value.toString();
    if (string.length() == 0) {
      return (T) ""; // "" (as UID) => ""
    }

    return (T) string;
  }
}
