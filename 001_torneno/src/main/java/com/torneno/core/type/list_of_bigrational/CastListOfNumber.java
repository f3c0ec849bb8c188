/*
 * Converts an array into a BigNumber[] by passing each element through
 * CastNumber.valueOfBigRational, keeping order and length; a null input returns null.
 */
package com.torneno.core.type.list_of_bigrational;

import com.torneno.core.data.BigNumber;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.bigrational.CastNumber;

/**
 * Convert Number[] to BigNumber[]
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
      BigNumber[] target = new BigNumber[length];
      for (int i = 0; i < length; i++)
      {
        target[i] = CastNumber.valueOfBigRational(source[i]);
      }
      // The result is always a BigNumber[], returned through an unchecked cast to T.
      return (T) target;
    }
    else
    {
      // Any value that is not an Object[], such as a primitive array, is read through
      // PortableArray's length and indexed get instead of direct indexing.
      int length = PortableArray.getLength(value);
      BigNumber[] target = new BigNumber[length];
      for (int i = 0; i < length; i++)
      {
        target[i] = CastNumber.valueOfBigRational(PortableArray.get(value, i));
      }
      return (T) target;
    }
  }
}
