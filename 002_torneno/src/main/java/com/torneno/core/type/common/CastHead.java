/*
 * Reduces an array value to its first element and casts that element from the source's element
 * type to the requested type; a null or zero-length array gives null.
 */
package com.torneno.core.type.common;

import com.torneno.core.Data;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class CastHead extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) {
      return null;
    }
    if (Array.getLength(value) == 0) {
      return null;
    }
    Object item = Array.get(value, 0);
    // A null marker of the source type becomes a plain null before the element cast.
    if (from.isNull(item)) {
      item = null;
    }
    return Data.cast(to, from.typeOf(), item, session);
  }
}
