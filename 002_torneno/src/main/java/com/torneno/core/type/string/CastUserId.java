/*
 * Turns a numeric value into a user name through UserId.getUserName, after truncating it to int
 * with intValue. Null gives an empty string, and non-numeric values are returned unchanged.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.type.UserId;
import com.torneno.core.expr.portable.common.Session;

/**
 * Converts a numeric user id to its user name.
 */
public class CastUserId
  extends Cast
{
  public CastUserId()
  {
    super();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
  {
      if (value == null)
    {
      return (T)"";
    }
      if (value instanceof Number)
      {
        int userid = ((Number)value).intValue();
        return (T)UserId.getUserName(userid);
      }
      return (T)value;
  }
}
