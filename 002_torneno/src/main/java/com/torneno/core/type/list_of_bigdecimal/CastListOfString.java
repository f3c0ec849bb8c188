/*
 * Converts an array of strings element by element into a new BigRational array using
 * CastString.castString with errorOnLoneDot set. An element such as "." therefore throws
 * NumberFormatException, while empty or digitless elements still give null.
 */
package com.torneno.core.type.list_of_bigdecimal;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.data.BigRational;
import com.torneno.core.type.Cast;
import com.torneno.core.type.bigdecimal.CastString;
import com.torneno.core.expr.portable.common.Session;

import java.lang.reflect.Array;

public class CastListOfString extends Cast {
  
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return null;
    }
    if (value instanceof Object[]) {
      Object[] objects = (Object[]) value;
      int n = objects.length;
      BigRational[] doubles = new BigRational[n];
      for (int i=0; i<n; i++) {
        // The cast throws ClassCastException for any element that is not a String.
        doubles[i] = CastString.castString((String) objects[i], true);
      }
      return (T) doubles;
    } else {
      int n = Array.getLength(value);
      BigRational[] doubles = new BigRational[n];
      for (int i=0; i<n; i++) {
        doubles[i] = CastString.castString((String) Array.get(value, i), true);
      }
      return (T) doubles;
    }
  }

}
