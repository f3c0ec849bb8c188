/*
 * Builds a Variant by rendering any non-null value as text and converting it with the type given
 * at construction.
 */
package com.torneno.core.type.variant;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastString extends Cast {
    /**
     * Decides the Variant's value type; the to argument of cast is never consulted.
     */
    private Type targetType;

    public CastString(final Type targetType) {
        this.targetType = targetType;
    }

    @Override
    public <T> T cast(Type<T> to, final Type from, final Object value, final Session session) {
        if (value == null) {
            return null;
        }

        return (T) new Variant(targetType.valueOf(String.valueOf(value)));
    }
}
