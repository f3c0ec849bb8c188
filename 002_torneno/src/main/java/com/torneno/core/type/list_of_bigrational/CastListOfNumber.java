/*
 * Converts an array of number-like values into a BigRational array of the same length, passing
 * each element through CastNumber.valueOfBigRational; a null input returns null. Object arrays are
 * indexed directly, and any other array, such as a primitive one, is read reflectively.
 */
package com.torneno.core.type.list_of_bigrational;

import com.torneno.core.data.BigRational;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.type.bigrational.CastNumber;
import com.torneno.core.expr.portable.common.Session;

import java.lang.reflect.Array;

public class CastListOfNumber extends Cast {

  public <T> T cast(Type<T> to, Type from, Object value_, Session session) {
    if (value_ == null) {
      return null;
    } else if (value_ instanceof Object[]) {
      Object[] value = (Object[]) value_;
    final int length = value.length;
    final BigRational[] target = new BigRational[length];
    for (int i = 0; i < length; i++) {
      target[i] = CastNumber.valueOfBigRational(value[i]);
    } return (T) target;
    } else {
    // Array.getLength throws IllegalArgumentException when value_ is not an array, so callers must
    // pass an array here.
    final int length = Array.getLength(value_);
    final BigRational[] target = new BigRational[length];
    for (int i = 0; i < length; i++) {
      target[i] = CastNumber.valueOfBigRational(Array.get(value_, i));
    } return (T) target;
    }
  }
}
