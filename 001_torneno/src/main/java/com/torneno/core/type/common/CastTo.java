/*
 * Redirects every conversion to a fixed target type chosen at construction. It delegates cast,
 * castVector and castBulk to the matching Data methods, passing that type in place of the
 * requested one. The requested type only sets the generic return type, so the result is whatever
 * Data produces for targetType.
 */
package com.torneno.core.type.common;

import com.torneno.core.Data;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Returns the result of casting to a specific target
 */
public class CastTo extends Cast {
  
  /**
   * Type actually used as the cast destination; the to argument of each method is not read.
   */
  private Type targetType;
  
  public CastTo(Type targetType) {
    this.targetType = targetType;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    // There is no null check here, so null handling is left to Data.cast.
    return (T)Data.cast(targetType, from, value, session);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> T[] castVector(Type<T> to, Type from, Object listValue, Session session) {
    return (T[])Data.castVector(targetType, from, listValue, session);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> T[] castBulk(Type<T> to, Type from, Object listValue, Session session) throws InvalidTypeException {
    // As in cast and castVector, a failure here propagates as InvalidTypeException.
    return (T[])Data.castBulk(targetType, from, listValue, session);
  }
  
}
