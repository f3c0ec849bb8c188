/*
 * Converts a Type to an Integer holding its datatype's id; a null Type or a null id gives null.
 */
package com.torneno.core.type.integer;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Casts a Type to its datatype id as an int.
 *
 */
public class CastType extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object o, Session session) throws InvalidTypeException  {
    if (o == null) {
      return null;
    }
    Type t = (Type) o;
    Long id = t.getDatatype().getId();
    if (id == null) {
      return null;
    }
    // Long.intValue keeps only the low 32 bits, so an id outside the int range comes back changed.
    return (T) Integer.valueOf(id.intValue());
  }
}
