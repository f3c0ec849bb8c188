/*
 * Renders a user id as text. Numbers are truncated to int and looked up through
 * UserId.getUserName, null gives "", and any other value is returned as it is.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.UserId;

public class CastUserId extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return (T) ""; // null => ""
    }
    if (value instanceof Number) {
      int userid = ((Number) value).intValue();
      return (T) UserId.getUserName(userid);
    }
    return (T) value; // "" => ""
  }
}
