/*
 * Delegates every cast to Data using the fixed target type from construction instead of the
 * requested type, then casts the result unchecked to the caller's T. The scalar, vector and bulk
 * paths each map to the matching Data method, and any failure there propagates unchanged.
 */
package com.torneno.core.type.common;

import com.torneno.core.Data;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastTo extends Cast {
  private Type targetType;

  public CastTo(Type targetType) {
    this.targetType = targetType;
  }

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    return (T)Data.cast(targetType, from, value, session);
  }

  @Override
  public <T> T[] castVector(Type<T> to, Type from, Object listValue, Session session) {
    return (T[])Data.castVector(targetType, from, listValue, session);
  }

  @Override
  public <T> T[] castBulk(Type<T> to, Type from, Object listValue, Session session) throws InvalidTypeException {
    return (T[])Data.castBulk(targetType, from, listValue, session);
  }
}
