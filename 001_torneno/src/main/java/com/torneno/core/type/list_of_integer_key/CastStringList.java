/*
 * Converts a list of strings to an Integer array of equal length, parsing each non-null item with
 * CastString.fromString.
 */
package com.torneno.core.type.list_of_integer_key;

import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.integer.CastString;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastStringList extends Cast {

  @Override
  public <T> T cast(final Type<T> to, final Type from, final Object value, final Session ctx) throws InvalidTypeException {
    if (value == null) {
      return null;
    }

    final int length = PortableArray.getLength(value);
    final Integer result[] = new Integer[length];

    for (int i = 0; i < length; ++i) {
      final Object item = PortableArray.get(value, i);

      // A null item leaves a null slot. Any other item must be a String, or the cast throws
      // ClassCastException.
      if (item != null) {
        result[i] = CastString.fromString((String) item);
      }
    }

    return (T) result;
  }
}
