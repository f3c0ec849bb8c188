/*
 * Casts any present number to BOOLEAN_TRUE whatever its value, so zero counts as true as well.
 */
package com.torneno.core.type.bool;

import com.torneno.core.data.Nullable;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastNumberTrue extends Cast {

    @Override
    public <T> T cast(final Type<T> to, final Type from, final Object value, final Session services) {
        return (T)booleanOf(value);
    }

    public static Integer booleanOf(final Object value) {
        if (value == null) return null;

        final Number number = valueOf((Number)value);
        if (number == null) return null;
        // A value implementing Nullable that reports null gives null rather than true, just as a
        // null from valueOf does.
        if (number instanceof Nullable && ((Nullable)number).isNull()) {
            return null;
        }

        return BOOLEAN_TRUE;
    }
}
