/*
 * Casts to a dictionary only in trivial cases. Null, the source type's null value and the empty
 * string give null. An empty array gives an empty Dictionary. Anything else throws
 * TypeCastException.
 */
package com.torneno.core.type.dictionary;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.TypeCastException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastEmptyListOrInvalid extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) {
      return null;
    }
    // from.isNull lets the source type decide what counts as its null, and it is checked before
    // the array length is read.
    if (from.isNull(value)) {
      return null;
    }
    if ("".equals(value)) {
      return null;
    }
    /* Empty arrays cast to an empty DICTIONARY; any other value is invalid. */
    if (PortableArray.getLength(value) == 0) {
      return (T) new Dictionary(new String[0], new Value[0]);
    }
    // Every non-empty, non-null value reaches this throw with the message key CastInvalid.
    throw new TypeCastException(to, from, "CastInvalid");
  }
}
