/*
 * Casts an empty list to a dictionary with no entries. Null, the source type's null, and the empty
 * string all become null, and any non-empty list throws a TypeCastException.
 */
package com.torneno.core.type.dictionary;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.core.type.TypeCastException;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class CastEmptyListOrInvalid extends Cast {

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

    // Here the value is read as an array. A length of 0 produces a dictionary with no keys and no
    // values, while any other length fails with "CastInvalid".
    if (Array.getLength(value) == 0) {
      Dictionary dictionary = new Dictionary(new String[0], new Value[0]);
      return (T) (Dictionary) dictionary;
    } else {
      throw new TypeCastException(to, from, "CastInvalid");
    }
  }

}
