/*
 * Ignores the input value and yields the fixed literal given at construction, even for a null
 * scalar input. The vector and bulk forms return a new array of the target type with the same
 * length as the input, with every slot holding the literal. A null array still gives null.
 */
package com.torneno.core.type.common;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

import java.lang.reflect.Array;

public class CastLiteral extends Cast {
  private Object literal;

  public CastLiteral(Object literal) {
    this.literal = literal;
  }

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    return (T) literal;
  }

  @Override
  public <T> T[] castVector(Type<T> to, Type from, Object listValue, Session session) {
    if (listValue == null) {
      return null;
    }
    int length = Array.getLength(listValue);
    // With a null literal the newly allocated array is returned without a fill loop.
    if (literal == null) {
      return to.newArray(length);
    }
    T[] result = to.newArray(length);
    for (int i = 0; i < length; i++) {
      result[i] = (T) literal;
    }
    return result;
  }

  @Override
  public <T> T[] castBulk(Type<T> to, Type from, Object listValue, Session session) {
    if (listValue == null) {
      return null;
    }
    int length = Array.getLength(listValue);
    if (literal == null) {
      return to.newArray(length);
    }
    T[] result = to.newArray(length);
    for (int i = 0; i < length; i++) {
      result[i] = (T) literal;
    }
    return result;
  }
}
