/*
 * Passes a single link string through only when the environment's href security test accepts it,
 * and otherwise raises an UNSAFE_URI error carrying the rejected text.
 */
package com.torneno.core.type.safe_uri;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class CastString extends Cast {

    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) {
        // Null becomes an empty string without being tested, unlike the list cast, which returns
        // null.
        if (value == null) return (T) "";

        String href = (String) value;
        if (EvaluationEnvironment.getPortableHrefSecurity().testHref(href)) {
            return (T) href;
        }

        throw new ExpressionRuntimeException(ErrorCode.UNSAFE_URI, href);
    }
}
