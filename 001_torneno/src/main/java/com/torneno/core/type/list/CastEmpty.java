/*
 * Ignores the source type and value and returns the target type's emptyOf, so null input also
 * gives the empty value.
 */
package com.torneno.core.type.list;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
* Casts from anything to an empty list
 *
 */
public class CastEmpty extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object listValue, Session session) throws InvalidTypeException  {
    return (T) to.emptyOf();
  }
}
