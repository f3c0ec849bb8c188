/*
 * Maps each element of an array of numbers to an Integer through CastNumber.booleanOf, returning
 * an Integer array of the same length; a null input returns null.
 */
package com.torneno.core.type.list_of_bool;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.type.bool.CastNumber;
import com.torneno.core.expr.portable.common.Session;

import java.lang.reflect.Array;

public class CastListOfNumber extends Cast {

  public <T> T cast(Type<T> to, Type from, Object value_, Session session) {
    if (value_ == null) {
      return null;
    } else {
    final int length = Array.getLength(value_);
    final Integer[] result = new Integer[length];
    for (int i = 0; i < length; i++) {
      // Elements must be Number or null; any other element throws ClassCastException here.
      Number value = (Number) Array.get(value_, i);
      result[i] = CastNumber.booleanOf(value);
    } return (T) result;
    }
  }
}
