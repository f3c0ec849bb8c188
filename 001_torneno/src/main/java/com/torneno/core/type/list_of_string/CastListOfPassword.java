/*
 * Converts each item of a password list to a String by passing it, with the source datatype's
 * mask, to CastPassword.applyMask.
 */
package com.torneno.core.type.list_of_string;

import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.string.CastPassword;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastListOfPassword extends Cast {
  @Override
  public <T> T cast(final Type<T> to, final Type from, final Object value, final Session session) {
    if (value == null) {
      return null;
    }

    String mask = null;
    try {
      // The mask is read once for the whole list. If the datatype cannot be resolved, the mask
      // stays null and is still passed to every item.
      mask = from.getDatatype().getMask();
    } catch (final InvalidTypeException e) {
    }

    final int length = PortableArray.getLength(value);
    final String result[] = new String[length];
    // Null items are not skipped, so applyMask also receives null items, and the output always has
    // the same length as the input.
    for (int i = 0; i < length; ++i) {
      final Object item = PortableArray.get(value, i);
      result[i] = CastPassword.applyMask(item, mask);
    }
    return (T) result;
  }

}
