/*
 * Checks every link in a string array against the environment's href security test and returns the
 * same array unchanged only when each one passes.
 */
package com.torneno.core.type.safe_uri;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class CastListOfString extends Cast {

    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) {
        if (value == null) return null;

        String[] hrefs = (String[]) value;
        // The first entry that fails stops the cast with an UNSAFE_URI error naming that entry. A
        // null input returns null rather than an empty array.
        for (String href : hrefs) {
            if (!EvaluationEnvironment.getPortableHrefSecurity().testHref(href)) {
                throw new ExpressionRuntimeException(ErrorCode.UNSAFE_URI, href);
            }
        }

        return (T) hrefs;
    }

}
