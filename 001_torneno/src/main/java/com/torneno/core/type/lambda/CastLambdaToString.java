/*
 * Converts a LambdaEvaluable to the UUID of its rule; null input, or a value the source type
 * reports as null, gives null.
 */
package com.torneno.core.type.lambda;

import com.torneno.core.expr.LambdaEvaluable;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastLambdaToString extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object o, Session session) throws InvalidTypeException {
    if (o == null || from.isNull(o)) {
      return null;
    }

    LambdaEvaluable lev = (LambdaEvaluable) o;
    return (T) lev.getRule().getUuid();
  }
}
