/*
 * Casts a range value to its toString text, returning an empty string for null.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastRange
    extends Cast {

  public <T> T cast (Type<T> to, Type from, Object value, com.torneno.core.expr.portable.common.Session session) {
    if (value == null) {
      return (T) "";
    }
    return (T) (value.toString());
  }
}
