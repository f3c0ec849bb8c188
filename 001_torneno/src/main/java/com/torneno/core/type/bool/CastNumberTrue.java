/*
 * Casts any number to boolean true whatever its value; the result is null only for null input, a
 * null from the inherited valueOf, or a Nullable number reporting isNull.
 */
package com.torneno.core.type.bool;

import com.torneno.core.Constants;
import com.torneno.core.data.Nullable;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastNumberTrue extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    return (T) booleanOf(value);
  }

  public static Integer booleanOf(Object value) {
    final Number number;

    if (null == value) {
      return (null);
    } else if (null == (number = valueOf((Number) value))) {
      return (null);
    } else if (number instanceof Nullable && ((Nullable) number).isNull()) {
      return (null);
    } else {
      // Zero is included: a numeric 0 still casts to true here.
      return (Constants.BOOLEAN_TRUE);
    }
  }
}
