/*
 * Converts a variant to text by passing the session to the variant's own toString. Null gives an
 * empty string.
 */
package com.torneno.core.type.string;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

/**
 * Converts a variant to text.
 */
public class CastVariant 
  extends Cast
{
  public CastVariant()
  {
    super();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
  {
    if (value == null)
    {
      return (T)"";
    }
    return (T)((Variant)value).toString(session);
  }
}
