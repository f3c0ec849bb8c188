/*
 * Wraps the String.valueOf text of any value in a RawDataPointer, so every input produces a
 * pointer object.
 */
package com.torneno.core.type.datapointer;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.dataprotocol.RawDataPointer;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Casts a String value to a RawDataPointer value.
 */
public class CastString extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    // Null becomes a pointer holding null rather than the text "null" that String.valueOf would
    // give.
    if (value == null) {
      return (T) new RawDataPointer(null);
    }
    String stringValue = String.valueOf(value);
    return (T) new RawDataPointer(stringValue);
  }

}
