/*
 * Wraps a String in a new Id and returns null for null input; any input that is not a String fails
 * at the cast.
 */
package com.torneno.core.type.id_reference;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastString extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object o, Session session)  {
    if (o == null) {
      return null;
    }
    return (T) new Id((String) o);
  }
}
