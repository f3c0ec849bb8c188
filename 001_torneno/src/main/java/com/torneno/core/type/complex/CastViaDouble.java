/*
 * Builds a Complex from a real value, obtained by first casting the input from its own type to
 * Type.DOUBLE through Data.cast. Any source that Data can turn into a double therefore converts
 * here, and null passes through as null.
 */
package com.torneno.core.type.complex;

import com.torneno.core.Data;
import com.torneno.core.data.Complex;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Converts to a Complex number by first casting to a Double
 */
public class CastViaDouble extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object toCast, Session session) throws InvalidTypeException {
    if (toCast == null) {
      return null;
    }

    // A failure in the double cast propagates as InvalidTypeException.
    return (T) new Complex(
        Data.cast(Type.DOUBLE, from, toCast, session).doubleValue());
  }

}
