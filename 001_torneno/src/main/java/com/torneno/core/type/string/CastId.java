/*
 * Renders an Id with its plain toString, or an empty string for null.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastId extends Cast {

    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) {
        final Id id = (Id) value;
        final String string = id != null ? id.toString() : "";
        return (T) string;
    }
}
