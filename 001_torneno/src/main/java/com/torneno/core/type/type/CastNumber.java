/*
 * Converts a numeric value into the Type registered under that number, using only the number's
 * magnitude and returning null when the value or the lookup yields nothing.
 */
package com.torneno.core.type.type;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.Tolerance;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastNumber extends Cast {
    private static final Type TYPE_NULL = null;

    @Override
    public <T> T cast(Type<T> to, final Type from, final Object value, final Session session) throws InvalidTypeException {
        if (value == null) {
            return (T) TYPE_NULL;
        }

        final Number number = valueOf((Number) value);
        if (number == null) {
            return (T) TYPE_NULL;
        }

        final int typeId;
        // Double values go through Tolerance.floor; any other Number kind is truncated by
        // intValue, so a float 3.9 looks up id 3.
        if (number instanceof Double) {
            typeId = Tolerance.floor((Double) number);
        } else {
            typeId = number.intValue();
        }

        // Dropping the sign makes -7 and 7 find the same type, though Math.abs leaves
        // Integer.MIN_VALUE negative.
        final Type type = Type.getType(Integer.valueOf(Math.abs(typeId)));
        return (type != null) ? ((T) type) : (T) TYPE_NULL;
    }
}
