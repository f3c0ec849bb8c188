/*
 * Casts a number to BOOLEAN_TRUE or BOOLEAN_FALSE like the plain number cast, except that each
 * value first goes through Tolerance.floor before the zero test. Double, Float, Complex and
 * Fraction values compare the floored double with Tolerance.isZero. Timestamps and dates are true
 * unless they report null, and other Number types compare their floored double exactly with zero.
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

public class CastNumberFloor extends Cast {

    @Override
    public <T> T cast(final Type<T> to, final Type from, final Object value, final Session services) {
        return (T)booleanOf(value);
    }

    public static Integer booleanOf(final Object value) {
        if (value == null) return null;

        boolean r;
        final Number number = valueOf((Number)value);
        // A null from the inherited valueOf passes through as null.
        if (number == null) return null;

        if (number instanceof Double) {
            final Double v = (Double)number;
            // Flooring before the test makes a value false when its floor is zero, even if the
            // value itself is nonzero.
            r = !Tolerance.isZero(Tolerance.floor(v));
        } else if(number instanceof Float){
            final Float v = (Float)number;
            r = !Tolerance.isZero(Tolerance.floor(v.doubleValue()));
        } else if (number instanceof Complex) {
            final Complex v = (Complex)number;
            r = !Tolerance.isZero(Tolerance.floor(v.doubleValue()));
        } else if (number instanceof Fraction) {
            final Fraction v = (Fraction)number;
            r = !Tolerance.isZero(Tolerance.floor(v.doubleValue()));
        } else if (number instanceof TimestampWithTimezone) {
            final TimestampWithTimezone twtz =  (TimestampWithTimezone)number;
            if(twtz.isNull())
            {
                return null;
            }
            r = true;
        } else if (number instanceof DateWithTimezone) {
            final DateWithTimezone dwtz =  (DateWithTimezone)number;
            if(dwtz.isNull())
            {
                return null;
            }
            r = true;
        } else {
            // This branch uses an exact comparison, so no tolerance applies to types outside those
            // listed.
            r = Tolerance.floor(number.doubleValue()) != 0;
        }
        return r ? BOOLEAN_TRUE : BOOLEAN_FALSE;
    }
}
