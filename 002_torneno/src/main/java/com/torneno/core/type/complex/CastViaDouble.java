/*
 * Converts any non-null value to a Complex by first casting it from its source type to double
 * through Data, so any source type that Data can turn into a double is accepted.
 */
package com.torneno.core.type.complex;

import com.torneno.core.Data;
import com.torneno.core.data.Complex;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastViaDouble extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) {
      return null;
    }
    return (T) new Complex(Data.cast(Type.DOUBLE, from, value, session).doubleValue());
  }
}
