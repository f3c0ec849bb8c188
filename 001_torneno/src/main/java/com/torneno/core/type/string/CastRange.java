/*
 * Converts a range value to a string through its own toString, or to an empty string when the
 * value is null.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastRange extends Cast {

  public <T> T cast(Type<T> to, @SuppressWarnings("rawtypes") Type from, Object value, Session session) {
    if (value == null) {
      return (T) "";
    }
    return (T) value.toString();
  }

}
