/*
 * Casts an Id to its toString text, returning an empty string for null.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastId extends
    Cast
{
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, com.torneno.core.expr.portable.common.Session session)
  {
    // Any non-null value that is not an Id fails at this cast.
    Id id = (Id)value;
    String string = id != null ? id.toString() : "";
    return (T)string;
  }
}
