/*
 * Converts a number to an Integer through intValue(); null input, a value the source type treats
 * as null, or a null from valueOf all yield null.
 */
package com.torneno.core.type.integer;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastNumber extends Cast {

  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null || from.isNull(value)) return null;
    Number n = valueOf((Number)value);
    if (n == null) return null;
    return (T) Integer.valueOf(n.intValue());
  }
}
