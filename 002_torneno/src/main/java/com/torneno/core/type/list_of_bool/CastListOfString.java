/*
 * Converts each element of an array into an Integer through the bool package's
 * CastString.castString, returning an Integer array of the same length; a null input returns null.
 */
package com.torneno.core.type.list_of_bool;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.type.bool.CastString;
import com.torneno.core.expr.portable.common.Session;

import java.lang.reflect.Array;

public class CastListOfString extends Cast {

  public <T> T cast(Type<T> to, Type from, Object value_, Session session) {
    if (value_ == null) {
      return null;
    } else {
    final int length = Array.getLength(value_);
    final Integer[] result = new Integer[length];
    for (int i = 0; i < length; i++) {
      // The raw element is passed without a String cast, so castString decides how non-strings are
      // handled.
      result[i] = CastString.castString(Array.get(value_, i));
    } return (T) result;
    }
  }
}
