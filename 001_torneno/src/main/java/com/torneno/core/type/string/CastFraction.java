/*
 * Prints a fraction as the numerator, the fraction slash U+2044 and the denominator, with any
 * negative sign moved onto the numerator.
 */
package com.torneno.core.type.string;

import com.torneno.core.data.Fraction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastFraction extends Cast {

    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) {
        if (value == null) return (T) "";
        
        Fraction f = (Fraction) value;
        int n = f.getNumerator();
        int d = f.getDenominator();
        // A denominator of 1 or -1 prints just the signed numerator, so 3/1 gives "3" and 3/-1 "-3".
        if (d == 1 || d == -1) return (T) String.valueOf(n * d);
        // A negative denominator is flipped together with the numerator, so 2/-3 prints as "-2⁄3"
        // and -2/-3 as "2⁄3".
        if (d < 0) {
            n = -n;
            d = -d;
        }
        return (T) new StringBuilder().append(String.valueOf(n)).append('\u2044').append(String.valueOf(d)).toString();
    }
}
