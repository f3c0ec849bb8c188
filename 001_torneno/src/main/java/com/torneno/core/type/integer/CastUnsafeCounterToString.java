/*
 * Turns an AtomicInteger counter into the decimal String of its current value; null input, or a
 * value the source type reports as null, gives null.
 */
package com.torneno.core.type.integer;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.concurrent.atomic.AtomicInteger;

public class CastUnsafeCounterToString extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object v, Session session) throws InvalidTypeException {
    if (v == null || from.isNull(v)) {
      return null;
    }

    AtomicInteger value = (AtomicInteger) v;
    // get reads a single snapshot, so later updates to the counter do not change the String.
    Integer intValue = value.get();

    return (T) intValue.toString();
  }
}
