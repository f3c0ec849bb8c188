package com.torneno.core.type.integer_key;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.TypeCastException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
* Passes the value through when the source type is compatible with the target type.
* An Integer equal to Integer.MIN_VALUE is treated as null.
*/
public class CastCompatible extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object o, Session session) throws InvalidTypeException {
    if (o == null) {
      return null;
    }
    // Checked before compatibility, so Integer.MIN_VALUE gives null even when the types are
    // incompatible.
    if (o instanceof Integer && ((Integer) o).intValue() == Integer.MIN_VALUE) {
      return null;
    }
    if (Type.isType(from, to)) {
      return (T) o;
    }
    // Incompatible types fail rather than being converted.
    throw new TypeCastException(to, from, "CastCompatible");
  }
}
