/*
 * Resolves a qualified type name into its Type, falling back to Type.NULL for null, empty or
 * unresolvable names instead of raising an error.
 */
package com.torneno.core.type.type;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastString extends Cast {
    @Override
    public <T> T cast(Type<T> to, final Type from, final Object value, final Session session) throws InvalidTypeException {
        if (value == null) {
            return (T) Type.NULL;
        }

        final String qualifiedName = (String) value;
        if (qualifiedName.length() == 0) {
            return (T) Type.NULL;
        }

        // Any exception from the lookup, not only an unknown name, becomes Type.NULL.
        try {
            return (T) Type.getType(qualifiedName);
        } catch (Exception e) {
            return (T) Type.NULL;
        }
    }
}
