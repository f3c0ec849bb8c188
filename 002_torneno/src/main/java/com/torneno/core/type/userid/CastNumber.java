/*
 * Casts a value to a user id. Numbers are narrowed with intValue and mapped to a user name by
 * UserId.getUserName, null stays null, and any other value is returned unchanged.
 */
package com.torneno.core.type.userid;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.type.UserId;
import com.torneno.core.expr.portable.common.Session;

public class CastNumber extends Cast
{
  @SuppressWarnings("unchecked")
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
  {
    if (value == null)
    {
      return null;
    }
    else if (value instanceof Number)
    {
      return (T) UserId.getUserName(((Number) value).intValue());
    }

    return (T) value;
  }
}
