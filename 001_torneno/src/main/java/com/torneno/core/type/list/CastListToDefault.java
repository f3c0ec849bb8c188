/*
 * Casts a list to one value by casting only its first element from the list's element type to the
 * target; later elements are ignored.
 */
package com.torneno.core.type.list;

import com.torneno.core.Data;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastListToDefault extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) {
      return null;
    }
    int length = PortableArray.getLength(value);
    // An empty list gives null, the same as a null list.
    if (length==0) {
      return null;
    }
    return Data.cast(to, from.typeOf(), PortableArray.get(value, 0), session);
  }

}
