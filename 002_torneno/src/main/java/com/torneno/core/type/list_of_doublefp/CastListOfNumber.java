/*
 * Converts an array of numbers into a Double array of the same length by passing each element to
 * the inherited valueOfDouble; a null input returns null. Object arrays are indexed directly and
 * other arrays are read reflectively.
 */
package com.torneno.core.type.list_of_doublefp;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

import java.lang.reflect.Array;

public class CastListOfNumber extends Cast {

  public <T> T cast(Type<T> to, Type from, Object value_, Session session) {
    if (value_ == null) {
      return null;
    } else if (value_ instanceof Object[]) {
      Object[] value = (Object[]) value_;
    final int length = value.length;
    final Double[] target = new Double[length];
    for (int i = 0; i < length; i++) {
      // A non-Number element throws ClassCastException and aborts the cast.
      target[i] = valueOfDouble((Number) value[i]);
    } return (T) target;
    } else {
    final int length = Array.getLength(value_);
    final Double[] target = new Double[length];
    for (int i = 0; i < length; i++) {
      target[i] = valueOfDouble((Number) Array.get(value_, i));
    } return (T) target;
    }
  }
}
