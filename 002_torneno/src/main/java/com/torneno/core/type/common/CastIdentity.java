/*
 * Passes values through unchanged, except that nulls and items the source type reports as null are
 * replaced by the NULL object given at construction. Primitive double and int arrays are copied
 * into new boxed arrays so that NULL can be stored; other arrays are rewritten in place.
 * Subclasses can override validate and validateVector to check or adjust the outgoing value.
 */
package com.torneno.core.type.common;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class CastIdentity extends Cast {
  /**
   * Value substituted for every null; the no-argument constructor makes it null.
   */
  private final Object NULL;

  public CastIdentity() {
    this(null);
  }

  public CastIdentity(Object NULL) {
    this.NULL = NULL;
  }

  protected Object validate(Object value) {
    return value;
  }

  protected Object validateVector(Object listValue) {
    return listValue;
  }

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return (T) NULL;
    }
    return (T) validate(value);
  }

  @Override
  public <T> T[] castVector(Type<T> to, Type from, Object listValue, Session session) {
    // The NULL object itself passes straight back; with the default null sentinel this branch also
    // returns a null input.
    if (NULL == listValue) {
      return (T[]) listValue;
    } else if (listValue == null) {
      return null;
    }
    // Write into the input array unless it has to be boxed
    Object target = listValue;
    int length = Array.getLength(listValue);
    // Box primitive double[] and int[] into Double[] and Integer[]
    Class listValueClass = listValue.getClass();
    if (listValueClass == double[].class) {
      target = new Double[length];
    } else if (listValueClass == int[].class) {
      target = new Integer[length];
    }
    for (int i = 0; i < length; i++) {
      Object item = Array.get(listValue, i);
      // Items read from a primitive array come back boxed and are never null, so only from.isNull
      // can mark them.
      if (item == null || from.isNull(item)) {
        Array.set(target, i, NULL);
      } else {
        Array.set(target, i, item);
      }
    }
    return (T[]) validateVector(target);
  }

  @Override
  public <T> T[] castBulk(Type<T> to, Type from, Object listValue, Session session) throws InvalidTypeException {
    // With a null sentinel there is nothing to substitute, so the input is returned without
    // scanning, and items matching from.isNull stay as they are.
    if (NULL == null) {
      return (T[]) listValue;
    } else if (listValue == null) {
      return null;
    }
    int length = Array.getLength(listValue);
    for (int i = 0; i < length; i++) {
      Object item = Array.get(listValue, i);
      if (item == null || from.isNull(item)) {
        Array.set(listValue, i, NULL);
      }
    }
    return (T[]) validateVector(listValue);
  }
}
