/*
 * Rejects every real value. Only a null, an item the source type reports as null, or the empty
 * string is accepted, and each of these becomes the NULL object supplied at construction. Anything
 * else raises TypeCastException with the fixed message. The vector and bulk forms behave the same
 * way: they fill a fresh array of the target type and fail on the first offending item, so no
 * partial array is returned.
 */
package com.torneno.core.type.common;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.type.TypeCastException;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class CastInvalid extends Cast {
  private static final String ERROR = "CastInvalid";
  private final Object NULL;

  public CastInvalid() {
    this(null);
  }

  public CastInvalid(Object NULL){
    this.NULL = NULL;
  }

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return (T) NULL;
    }
    if (from.isNull(value)) {
      return (T) NULL;
    }
    // An empty string counts as missing rather than invalid.
    if ("".equals(value)) {
      return (T) NULL;
    }
    throw new TypeCastException(to, from, ERROR);
  }

  @Override
  public <T> T[] castVector(Type<T> to, Type from, Object listValue, Session session) {
    if (listValue == null) {
      return null;
    }
    int length = Array.getLength(listValue);
    T[] newArray = to.newArray(length);
    for (int i = 0; i < length; i++) {
      Object item = Array.get(listValue, i);
      if (!from.isNull(item) && !"".equals(item)) {
        throw new TypeCastException(to, from, ERROR);
      }
      // Only null-like items reach this point, and every slot receives the same NULL object.
      newArray[i] = (T) NULL;
    }
    return newArray;
  }

  @Override
  public <T> T[] castBulk(Type<T> to, Type from, Object listValue, Session session) throws InvalidTypeException {
    if (listValue == null) {
      return null;
    }
    int length = Array.getLength(listValue);
    T[] newArray = to.newArray(length);
    for (int i = 0; i < length; i++) {
      Object item = Array.get(listValue, i);
      if (!from.isNull(item) && !"".equals(item)) {
        throw new TypeCastException(to, from, ERROR);
      }
      newArray[i] = (T) NULL;
    }
    return newArray;
  }
}
