/*
 * Parses an array of strings into a BigNumber[] by calling CastString.castString with the flag
 * true on each element, keeping order and length; a null input returns null.
 */
package com.torneno.core.type.list_of_bigrational;

import com.torneno.core.data.BigNumber;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.bigrational.CastString;

/**
 * Convert String[] to BigNumber[]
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
      BigNumber[] target = new BigNumber[length];
      for (int i = 0; i < length; i++)
      {
        // Each element is cast to String first, so a non-String element ends the whole conversion
        // with a ClassCastException.
        target[i] = CastString.castString((String) source[i], true);
      }
      return (T) target;
    }
    else
    {
      // Values that are not Object[] are read through PortableArray accessors instead.
      int length = PortableArray.getLength(value);
      BigNumber[] target = new BigNumber[length];
      for (int i = 0; i < length; i++)
      {
        target[i] = CastString.castString((String) PortableArray.get(value, i), true);
      }
      return (T) target;
    }
  }
}
