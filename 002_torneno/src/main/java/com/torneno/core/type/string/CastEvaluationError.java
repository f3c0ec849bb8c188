/*
 * Rethrows instead of producing text: the value being cast is an evaluation error, and casting it
 * to a string throws it again.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.common.Session;
import com.google.common.base.Preconditions;

public class CastEvaluationError
extends Cast
{ 
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
      throws ExpressionRuntimeException
  {
    // A null value fails here with a NullPointerException instead of reaching the cast below.
    Preconditions.checkNotNull(value);
    // The value must be an ExpressionRuntimeException; this method never returns normally.
    throw (ExpressionRuntimeException) value;
  }
}
