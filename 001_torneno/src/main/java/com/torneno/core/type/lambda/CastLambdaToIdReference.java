/*
 * Wraps a LambdaEvaluable in a new LambdaId; null input, or a value the source type reports as
 * null, gives null instead.
 */
package com.torneno.core.type.lambda;

import com.torneno.core.expr.LambdaEvaluable;
import com.torneno.core.expr.LambdaId;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastLambdaToIdReference extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object o, Session session) throws InvalidTypeException {
    if (o == null || from.isNull(o)) {
      return null;
    }

    // Any other non-null input type fails here with a ClassCastException.
    LambdaEvaluable lev = (LambdaEvaluable) o;
    return (T) new LambdaId(lev);
  }
}
