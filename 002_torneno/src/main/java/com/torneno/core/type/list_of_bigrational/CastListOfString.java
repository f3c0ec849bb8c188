/*
 * Parses an array of strings into a BigRational array of the same length by handing each element
 * to CastString.castString with true as its second argument; a null input returns null. Object
 * arrays are indexed directly and other arrays are read reflectively.
 */
package com.torneno.core.type.list_of_bigrational;

import com.torneno.core.data.BigRational;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.type.bigrational.CastString;
import com.torneno.core.expr.portable.common.Session;

import java.lang.reflect.Array;

public class CastListOfString extends Cast {

  public <T> T cast(Type<T> to, Type from, Object value_, Session session) {
    if (value_ == null) {
      return null;
    } else if (value_ instanceof Object[]) {
      Object[] value = (Object[]) value_;
    final int length = value.length;
    final BigRational[] target = new BigRational[length];
    for (int i = 0; i < length; i++) {
      // Each element is cast to String, so a non-string element throws ClassCastException and
      // stops the whole cast.
      target[i] = CastString.castString((String) value[i], true);
    } return (T) target;
    } else {
    final int length = Array.getLength(value_);
    final BigRational[] target = new BigRational[length];
    for (int i = 0; i < length; i++) {
      target[i] = CastString.castString((String) Array.get(value_, i), true);
    } return (T) target;
    }
  }
}
