/*
 * Converts an array of numbers into a new BigRational array of the same length. Each element goes
 * through CastNumber.valueOfBigDecimal, so null elements and NaN doubles become null entries.
 */
package com.torneno.core.type.list_of_bigdecimal;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.data.BigRational;
import com.torneno.core.type.Cast;
import com.torneno.core.type.bigdecimal.CastNumber;
import com.torneno.core.expr.portable.common.Session;

import java.lang.reflect.Array;

public class CastListOfNumber extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return null;
    }
    // Object arrays are read directly, while the reflective branch covers primitive arrays such as
    // int[] or double[], whose elements Array.get returns boxed.
    if (value instanceof Object[]) {
      Object[] objects = (Object[]) value;
      int n = objects.length;
      BigRational[] doubles = new BigRational[n];
      for (int i=0; i<n; i++) {
        doubles[i] = CastNumber.valueOfBigDecimal(objects[i]);
      }
      return (T) doubles;
    } else {
      int n = Array.getLength(value);
      BigRational[] doubles = new BigRational[n];
      for (int i=0; i<n; i++) {
        doubles[i] = CastNumber.valueOfBigDecimal(Array.get(value, i));
      }
      return (T) doubles;
    }
  }

}
