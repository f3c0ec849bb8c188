/*
 * Parses an array of strings into a Double[] by calling the doublefp CastString.castString with
 * the flag true on each element, keeping order and length; a null input returns null.
 */
package com.torneno.core.type.list_of_doublefp;

import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.doublefp.CastString;

/**
 * Convert String[] to Double[]
 *
 */
public class CastListOfString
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
        // A non-String element fails the String cast with a ClassCastException, which stops the
        // conversion.
        target[i] = CastString.castString((String) source[i], true);
      }
      return (T) target;
    }
    else
    {
      // Values that are not Object[] are read via PortableArray.
      int length = PortableArray.getLength(value);
      Double[] target = new Double[length];
      for (int i = 0; i < length; i++)
      {
        target[i] = CastString.castString((String) PortableArray.get(value, i), true);
      }
      return (T) target;
    }
  }
}
