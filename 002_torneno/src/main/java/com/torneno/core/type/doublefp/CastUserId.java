package com.torneno.core.type.doublefp;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.type.UserId;
import com.torneno.core.expr.portable.common.Session;

/**
 * Cast User Name to ID
 */
public class CastUserId extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return null;
    }
    // Integer input is converted to a Double; any other value must be a String user
    // name.
    if (value instanceof Integer) {
      return (T) new Double(((Integer) value).doubleValue());
    }
    return (T) new Double(UserId.getUserId((String) value));
  }
}
