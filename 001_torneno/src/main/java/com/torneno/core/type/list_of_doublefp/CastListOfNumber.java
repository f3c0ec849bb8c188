/*
 * Converts an array of numbers into a Double[] by calling the inherited valueOfDouble helper on
 * each element; a null input returns null.
 */
package com.torneno.core.type.list_of_doublefp;

import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

/**
 * Convert Object[] to Double[]
 *
 */
public class CastListOfNumber
    extends Cast
{
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
  {
    if (value == null)
    {
      return null;
    }
    else if (value instanceof Object[] source)
    {
      int length = source.length;
      Double[] target = new Double[length];
      for (int i = 0; i < length; i++)
      {
        // Each element is cast to Number first, so a String or other non-numeric element throws
        // ClassCastException.
        target[i] = valueOfDouble((Number) source[i]);
      }
      return (T) target;
    }
    else
    {
      // Arrays that are not Object[], for example primitive arrays, are read through PortableArray
      // accessors.
      int length = PortableArray.getLength(value);
      Double[] target = new Double[length];
      for (int i = 0; i < length; i++)
      {
        target[i] = valueOfDouble((Number) PortableArray.get(value, i));
      }
      return (T) target;
    }
  }
}
