/*
 * Wraps a non-null string in a new Id; null input stays null, and a value of any other class fails
 * the cast.
 */
package com.torneno.core.type.id_reference;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastString extends Cast {
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) return null;
    return (T) new Id((String)value);
  }
}
