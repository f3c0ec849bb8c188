/*
 * Wraps the string form of any non-null value in a Variant of the type given at construction; the
 * to and from arguments are ignored.
 */
package com.torneno.core.type.variant;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastString extends Cast
{
  private Type targetType;

  public CastString(Type targetType)
  {
    this.targetType = targetType;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
  {
    if (value == null)
    {
      return null;
    }
    // String.valueOf turns, for example, Integer 42 into "42" before targetType.valueOf boxes it.
    return (T) new Variant(targetType.valueOf(String.valueOf(value)));
  }
}
