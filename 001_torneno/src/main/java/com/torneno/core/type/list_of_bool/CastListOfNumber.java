/*
 * Turns an array of numbers into an Integer[] that holds the boolean form of each element, as
 * computed by CastNumber.booleanOf; a null input returns null.
 */
package com.torneno.core.type.list_of_bool;

import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.bool.CastNumber;

/**
 * Convert Number[] to Integer[]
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
    int length = PortableArray.getLength(value);

    Integer[] result = new Integer[length];
    for (int i = 0; i < length; i++)
    {
      // Elements must be Numbers; anything else throws ClassCastException before conversion.
      Number number = (Number) PortableArray.get(value, i);
      result[i] = CastNumber.booleanOf(number);
    }
    return (T) result;
  }
}
