/*
 * Maps null, the source type's own null value and the empty string to null, an empty array to an
 * empty ImmutableDictionary, and anything else to a TypeCastException.
 */
package com.torneno.core.type.map;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.TypeCastException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/*
 * This produces an empty dictionary from an empty list; any other non-null value is invalid.
 */
public class CastEmptyListOrInvalid extends Cast {
  @SuppressWarnings("unchecked")
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) {
      return null;
    }

    if (from.isNull(value)) {
      return null;
    }

    if ("".equals(value)) {
      return null;
    }

    // Only length zero succeeds; a one-element list such as [x] throws with the "CastInvalid"
    // reason.
    if (PortableArray.getLength(value) == 0) {
      return (T) new ImmutableDictionary(new String[0], new Value[0]);
    } else {
      throw new TypeCastException(to, from, "CastInvalid");
    }
  }
}
