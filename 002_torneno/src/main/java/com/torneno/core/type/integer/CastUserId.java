/*
 * Returns Integer inputs unchanged and otherwise treats the value as a String passed to
 * UserId.getUserId, wrapping the result in a new Integer; null or source-null values give null.
 */
package com.torneno.core.type.integer;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.type.UserId;
import com.torneno.core.expr.portable.common.Session;

public class CastUserId extends Cast {
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null || from.isNull(value)) return null;
    if (value instanceof java.lang.Integer) return (T)value;
    return (T) new Integer( UserId.getUserId( (String)value ) );
  }
}
