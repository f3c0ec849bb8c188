/*
 * Reads a numeric value as a type id and returns the matching Type. Null input, a null result from
 * valueOf, or an id with no type all give null.
 */
package com.torneno.core.type.type;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.core.expr.portable.common.Tolerance;

public class CastNumber extends Cast
{
  private static final Type TYPE_NULL = null;

  @SuppressWarnings("unchecked")
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException
  {
    if (value == null)
    {
      return (T) TYPE_NULL;
    }

    Number number = valueOf((Number) value);
    if (number == null)
    {
      return (T) TYPE_NULL;
    }

    int typeId;

    // Doubles are rounded through Tolerance.floor, while other Number types are truncated by
    // intValue.
    if (number instanceof Double)
    {
      typeId = Tolerance.floor(((Double) number).doubleValue());
    }
    else
    {
      typeId = number.intValue();
    }

    // The sign is dropped before the lookup, so -12 and 12 resolve to the same type.
    Type type = Type.getType(Integer.valueOf(Math.abs(typeId)));
    return type != null ? (T) type : (T) TYPE_NULL;
  }

}
