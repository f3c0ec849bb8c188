/*
 * Never produces a value. The incoming value must be a non-null ExpressionRuntimeException, and it
 * is rethrown so the original error travels out through the cast.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.util.PortablePreconditions;

public class CastEvaluationError extends Cast {

    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) throws ExpressionRuntimeException {
        PortablePreconditions.checkNotNull(value);
        throw(ExpressionRuntimeException) value;
    }
}
