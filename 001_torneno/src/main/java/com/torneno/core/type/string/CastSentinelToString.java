/*
 * Wraps a sentinel's string in "SENTINEL[" and "]", so null becomes "SENTINEL[]"; a value that is
 * not a String fails the cast.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastSentinelToString extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws  InvalidTypeException {
    String valueStr = value == null ? "" : (String) value;
    return (T) ("SENTINEL[" + valueStr + "]");
  }
}
