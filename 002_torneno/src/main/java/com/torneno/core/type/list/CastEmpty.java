package com.torneno.core.type.list;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Returns an empty list of the new target type.
 */
public class CastEmpty extends Cast {
  public <T> T cast(Type<T> to, Type from, Object listValue, Session session) throws InvalidTypeException {
    // The source value is ignored, so even a null input gives an empty list of the target type.
    return (T) to.emptyOf();
  }

}
