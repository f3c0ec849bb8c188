/*
 * Maps each element of an array to an Integer through CastNumberFloor.booleanOf, returning an
 * Integer array of the same length; a null input returns null.
 */
package com.torneno.core.type.list_of_bool;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.type.bool.CastNumberFloor;
import com.torneno.core.expr.portable.common.Session;

import java.lang.reflect.Array;

public class CastListOfNumberFloor extends Cast {

  public <T> T cast(Type<T> to, Type from, Object value_, Session session) {
    if (value_ == null) {
      return null;
    } else {
    final int length = Array.getLength(value_);
    final Integer[] result = new Integer[length];
    for (int i = 0; i < length; i++) {
      // The element is passed on as an Object with no Number cast, so any type checking is left to
      // CastNumberFloor.booleanOf.
      result[i] = CastNumberFloor.booleanOf(Array.get(value_, i));
    } return (T) result;
    }
  }
}
