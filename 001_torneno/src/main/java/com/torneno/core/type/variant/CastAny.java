/*
 * Wraps a value in a Variant holding its externalised Value, first unwrapping a context reference
 * so the referenced value is stored instead.
 */
package com.torneno.core.type.variant;

import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastAny extends Cast {
    @Override
    public <T> T cast(Type<T> to, Type from, Object value, final Session session) {
        if (Type.CONTEXT_REFERENCE.equals(from)) {
            // Reassigning from and value here makes the later conversion use the referenced
            // value's own type rather than the reference type.
            final Value deref = ((ContextReference) value).getValue();
            from = deref.getType();
            value = deref.getValue();
        }

        final Value variantValue = from.valueOf(value).external(session);
        return (T) new Variant(variantValue);
    }
}
