/*
 * Maps a Type value to the Integer form of its datatype's Long id, narrowed by intValue(); null
 * input or a datatype without an id yields null.
 */
package com.torneno.core.type.integer;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastType extends Cast {

  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) return null;
    Type i = (Type)value;
    Long id = i.getDatatype().getId();
    if (id == null) return null;
    return (T) Integer.valueOf(id.intValue());
  }

}
