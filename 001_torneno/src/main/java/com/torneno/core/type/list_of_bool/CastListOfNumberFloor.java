/*
 * Turns an array into an Integer[] of boolean values using CastNumberFloor.booleanOf, with one
 * output slot per input element; a null input returns null.
 */
package com.torneno.core.type.list_of_bool;

import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.bool.CastNumberFloor;

/**
 * Convert Object[] to Integer[]
 */
public class CastListOfNumberFloor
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
      // No Number cast is made here, so checking the element's type is left to
      // CastNumberFloor.booleanOf.
      result[i] = CastNumberFloor.booleanOf(PortableArray.get(value, i));
    }
    return (T) result;
  }
}
