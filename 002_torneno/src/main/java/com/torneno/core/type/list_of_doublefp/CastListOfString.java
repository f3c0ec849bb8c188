/*
 * Parses an array of strings into a Double array of the same length through the doublefp
 * CastString.castString, passing true as its second argument; a null input returns null. Object
 * arrays are indexed directly and other arrays are read reflectively.
 */
package com.torneno.core.type.list_of_doublefp;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.type.doublefp.CastString;
import com.torneno.core.expr.portable.common.Session;

import java.lang.reflect.Array;

public class CastListOfString extends Cast {

  public <T> T cast(Type<T> to, Type from, Object value_, Session session) {
    if (value_ == null) {
      return null;
    } else if (value_ instanceof Object[]) {
      Object[] value = (Object[]) value_;
    final int length = value.length;
    final Double[] target = new Double[length];
    for (int i = 0; i < length; i++) {
      target[i] = CastString.castString((String) value[i], true);
    } return (T) target;
    } else {
    final int length = Array.getLength(value_);
    final Double[] target = new Double[length];
    for (int i = 0; i < length; i++) {
      // With a primitive array, each element comes back boxed and fails the String cast, so only
      // an empty primitive array succeeds.
      target[i] = CastString.castString((String) Array.get(value_, i), true);
    } return (T) target;
    }
  }
}
