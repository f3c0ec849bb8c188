/*
 * Casts an Id to its reference form by calling toString(true), returning an empty string for null.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastIdReference extends Cast
{
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
      throws InvalidTypeException
  {
    if (value == null)
      return (T) "";
    Id id = (Id) value;
    // Unlike CastId, which uses the no-argument toString, this passes true to the Id's formatter.
    return (T) id.toString(true);
  }
}
