/*
 * Casts a numeric value to BigRational after normalizing it through the inherited valueOf. A
 * BigRational result passes through unchanged, and Double and Integer results are converted.
 */
package com.torneno.core.type.bigrational;

import com.torneno.core.data.BigRational;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastNumber extends Cast {
    @Override
    public <T> T cast(final Type<T> to, final Type from, final Object value, final Session services) {
        return (T)valueOfBigRational(value);
    }

    public static BigRational valueOfBigRational(final Object value) {
        if (value == null) return null;

        // A non-Number value fails this cast with ClassCastException.
        final Number number = valueOf((Number)value);
        if (number instanceof BigRational) {
            return (BigRational)number;
        }
        else if (number instanceof Double) {
            final double dvalue = ((Double)number).doubleValue();
            // NaN has no rational form, so it yields null rather than an exception.
            if (Double.isNaN(dvalue)) {
                return null;
            }
            return BigRational.valueOf(dvalue);
        }
        else if (number instanceof Integer) {
            final int ivalue = ((Integer)number).intValue();
            // Integer.MIN_VALUE yields null, as NaN does in the Double branch.
            if (Integer.MIN_VALUE == ivalue) {
                return null;
            }
            return BigRational.valueOf(ivalue);
        }
        else {
            return null;
        }
    }
}
