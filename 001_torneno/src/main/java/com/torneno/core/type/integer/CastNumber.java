/*
 * Converts a Number to an Integer by passing it through the inherited valueOf and then taking
 * intValue.
 */
package com.torneno.core.type.integer;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastNumber extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object o, Session session)  {
    // Both a Java null and a value that the source type reports as null give null.
    if (o == null || from.isNull(o)) {
      return null;
    }
    Number n = (Number) o;
    Number cast = valueOf(n);
    // A null result from valueOf also gives null, not an exception.
    return (cast == null) ? null : (T) Integer.valueOf(cast.intValue());
  }
}
