/*
 * Maps any input to the target type's own null value from to.nullOf(), so the source value is
 * never inspected. The vector and bulk forms are identical: a null array gives null, and otherwise
 * a new array of the input's length is created with each slot filled.
 */
package com.torneno.core.type.common;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class CastNull extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    return to.nullOf();
  }

  @Override
  public <T> T[] castVector(Type<T> to, Type from, Object listValue, Session session) {
    if (listValue == null) {
      return null;
    }
    int length = Array.getLength(listValue);
    T[] toArray = to.newArray(length);
    for (int i = 0; i < length; i++) {
      // nullOf is called once per slot rather than cached.
      toArray[i] = to.nullOf();
    }
    return toArray;
  }

  @Override
  public <T> T[] castBulk(Type<T> to, Type from, Object listValue, Session session) throws InvalidTypeException {
    if (listValue == null) {
      return null;
    }
    int length = Array.getLength(listValue);
    T[] toArray = to.newArray(length);
    for (int i = 0; i < length; i++) {
      toArray[i] = to.nullOf();
    }
    return toArray;
  }
}
