/*
 * Casts a complex number to a string with its toString, and turns null into an empty string.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastComplex extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return (T) "";
    }
    return (T) value.toString();
  }
}
