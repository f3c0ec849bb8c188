/*
 * Casts a number to BOOLEAN_TRUE or BOOLEAN_FALSE, the integer-coded booleans inherited from Cast,
 * treating nonzero as true. Floating and fractional kinds are tested with Tolerance.isZero on
 * their double value, so values inside its tolerance count as false. Timestamps and dates are true
 * unless they report null, and any other type is tested by intValue.
 */
package com.torneno.core.type.bool;

import com.torneno.core.data.Complex;
import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.data.Fraction;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.Tolerance;

public class CastNumber extends Cast {
    @Override
    public <T> T cast(final Type<T> to, final Type from, final Object value, final Session services) {
        return (T)booleanOf(value);
    }

    public static Integer booleanOf(final Object value) {
        if (value == null) return null;

        boolean r;
        final Number number = valueOf((Number)value);
        // The inherited valueOf may return null, which passes through as a null result.
        if (number == null) return null;

        if (number instanceof Double) {
            final Double v = (Double)number;
            r = !Tolerance.isZero(v);
        }
        else if(number instanceof Float){
            final Float v = (Float)number;
            r = !Tolerance.isZero(v.doubleValue());
        }
        else if (number instanceof Complex) {
            final Complex v = (Complex)number;
            r = !Tolerance.isZero(v.doubleValue());
        }
        else if (number instanceof Fraction) {
            final Fraction v = (Fraction)number;
            r = !Tolerance.isZero(v.doubleValue());
        }
        else if (number instanceof TimestampWithTimezone) {
            final TimestampWithTimezone twtz =  (TimestampWithTimezone)number;
            // A null timestamp gives null rather than false; any other timestamp is true whatever
            // its value.
            if(twtz.isNull())
            {
                return null;
            }
            r = true;
        }
        else if (number instanceof DateWithTimezone) {
            final DateWithTimezone dwtz =  (DateWithTimezone)number;
            if(dwtz.isNull())
            {
                return null;
            }
            r = true;
        }
        else {
            // intValue drops any fraction, so 0.5 held in a type not listed above yields false,
            // whereas a Double 0.5 yields true.
            r = number.intValue() != 0;
        }
        return r ? BOOLEAN_TRUE : BOOLEAN_FALSE;
    }
}
