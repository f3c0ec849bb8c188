/*
 * Casts any value to text with toString. Null gives an empty string, and any exception thrown by
 * toString is caught and replaced by the [INVALID] marker.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastDefault extends Cast {
  private static final String INVALID = "[INVALID]";

	@Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return (T) "";
    }
    try {
      return (T) value.toString();
    } catch (Exception ignorable) {
      return (T) INVALID;
    }
  }
}
