/*
 * Sends any input to the null value of the target type, as given by to.nullOf(). cast ignores the
 * value entirely. castVector and castBulk keep only the length of the list and return a new
 * target-type array filled with that null, or null when the list itself is null.
 */
package com.torneno.core.type.common;

import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Casts values to the null of the target type
 */
public class CastNull extends Cast {
  
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    // The value is never read, so even a non-null input yields the null of the target type.
    return to.nullOf();
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> T[] castVector(Type<T> to, Type from, Object listValue, Session session) {
    if (listValue == null) {
      return null;
    }
    
    int length = PortableArray.getLength(listValue);
    Object[] toArray = to.newArray(length);
    for (int i = 0; i < length; i++) {
      // Each slot is filled explicitly, so a target null that differs from the default element
      // value of the new array still appears in every position.
      toArray[i] = to.nullOf();
    }
    return (T[])toArray;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> T[] castBulk(Type<T> to, Type from, Object listValue, Session session) throws InvalidTypeException {
    if (listValue == null) {
      return null;
    }
    
    int length = PortableArray.getLength(listValue);
    Object[] toArray = to.newArray(length);
    for (int i = 0; i < length; i++) {
      toArray[i] = to.nullOf();
    }
    return (T[])toArray;
  }
  
}
