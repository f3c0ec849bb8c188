/*
 * Wraps a value as text tagged with its source type name. For example, type name K and value 42
 * give [K:"42"], and null gives [K:""].
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

/**
 * Append type
 */
public class CastStringKey 
  extends Cast
{
  public CastStringKey()
  {
    super();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
  {
    String core = (value != null) ? value.toString() : "";
    return (T)("[" + from.getTypeName() + ":\"" + core + "\"]");
  }
}
