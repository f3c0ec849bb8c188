/*
 * Converts a signal to text: null gives an empty string, and any other value gives the signal's
 * own toString.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.signal.Signal;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public final class CastSignal
  extends Cast
{

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
  {
    Signal signal = (Signal)value;
    return (signal == null) ? (T)"" : (T)signal.toString();
  }

}
