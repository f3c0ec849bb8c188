/*
 * Passes a value through unchanged when Type.isType accepts the two types and otherwise throws
 * TypeCastException; null and Integer.MIN_VALUE both become null first.
 */
package com.torneno.core.type.integer_key;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.type.TypeCastException;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastCompatible extends Cast  {
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    // it's null
    if (value==null) return null;
    // compatible nonclass type or class of the same type
    if (value instanceof Integer && ((Integer)value).intValue()==Integer.MIN_VALUE) return null;
    // The MIN_VALUE check runs before this one, so it yields null even when the types would be
    // incompatible.
    if (Type.isType(to,from)) return (T)value;
    throw new TypeCastException(to,from,"CastCompatible");
  }
}
