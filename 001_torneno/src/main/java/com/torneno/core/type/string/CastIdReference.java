/*
 * Renders an Id reference as the text from id.toString(true), unlike the plain Id cast, which
 * calls toString(). Null gives an empty string.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastIdReference extends Cast {

    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
        if (value == null) return (T) "";
        final Id id = (Id) value;
        return (T) id.toString(true);
    }
}
