/*
 * Casts a list to a single value by converting only its first element from the list's element type
 * to the target type; a null or empty list gives null, and any later elements are ignored.
 */
package com.torneno.core.type.list;

import com.torneno.core.Data;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class CastListToDefault extends Cast {

  public <T> T cast(Type<T> to, Type from, Object value, Session session)
  throws InvalidTypeException {

    if (value==null) return null;
    int length = Array.getLength(value);
    if ( length==0 ) return null;
    return (T) Data.cast(to, from.typeOf(), Array.get(value,0), session);
  }

}
