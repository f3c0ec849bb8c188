package com.torneno.core.type.integer;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.UserId;

/**
* Casts to an integer user id; Integers pass through and strings are converted with
* {@link com.torneno.core.type.UserId#getUserId(String)}.
 *
 */
public class CastUserId extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object o, Session session) {
    if (o == null || from.isNull(o)) {
      return null;
    }
    // Integers are already user ids and pass through unchanged.
    if (o instanceof Integer) {
      return (T) o;
    }

    // Any other non-null value must be a String, or a ClassCastException is thrown.
    return (T) Integer.valueOf(UserId.getUserId((String) o));
  }
}
