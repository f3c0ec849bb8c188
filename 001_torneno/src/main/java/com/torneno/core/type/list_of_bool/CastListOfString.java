/*
 * Converts an array into an Integer[] of boolean values by passing each element, uncast, to
 * CastString.castString; a null input returns null.
 */
package com.torneno.core.type.list_of_bool;

import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.bool.CastString;

public class CastListOfString
    extends Cast
{
  public CastListOfString()
  {
  }

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
  {
    if (value == null)
    {
      return null;
    }
    int length = PortableArray.getLength(value);

    // The output length always equals the input length, and no element is dropped.
    Integer[] result = new Integer[length];
    for (int i = 0; i < length; i++)
    {
      result[i] = CastString.castString(PortableArray.get(value, i));
    }
    return (T) result;
  }
}
