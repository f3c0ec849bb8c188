/*
 * Builds a rational value from an integer numerator and denominator, with the denominator
 * defaulting to 1 when it is omitted.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Function to create a rational number
 *
 * fraction(2,3) --> 2/3
 */
public class Fraction extends PublicSignature {
    public static final String FN_NAME = "fraction";

    public Fraction() {
        super(Type.FRACTION, new Type[] {Type.INTEGER, Type.INTEGER});
        setDefaultParameters(null, Type.INTEGER.valueOf(1));
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
        Integer n  = (Integer) params[0].getValue();
        Integer d = (Integer) params[1].getValue();
        // If either part is null the result is a null fraction rather than an error; otherwise
        // both are unboxed and handed to the data-layer Fraction constructor.
        if (n != null && d != null) {
            return Type.FRACTION.valueOf(new com.torneno.core.data.Fraction(n.intValue(), d.intValue()));
        }
        return Type.FRACTION.valueOf((com.torneno.core.data.Fraction)null);
    }
}
