/*
 * Casts a user id to a Double. An Integer is widened directly, and any other value is taken as a
 * String and resolved through UserId.getUserId.
 */
package com.torneno.core.type.doublefp;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.UserId;

public class CastUserId extends Cast {
  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override public <T> T cast(final Type<T> to, final Type from, final Object value, final Session session) {
    if (value == null) {
      return null;
    }
    // Integer values are converted to Double.
    if (value instanceof Integer) {
      return (T) Double.valueOf(((Integer) value).doubleValue());
    }

    // Any value that is not an Integer must be a String here, or the cast throws
    // ClassCastException.
    return (T) Double.valueOf(UserId.getUserId((String) value));
  }
}
