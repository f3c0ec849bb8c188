/*
 * Truncates a double toward zero at dec decimal places, with dec defaulting to 0, by flooring the
 * scaled magnitude and reapplying the sign; a null argument yields a null double.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Trunc extends PublicSignature {
    public Trunc () {
        super(Type.DOUBLE, new Type[] {Type.DOUBLE, Type.INTEGER});
        setDefaultParameters(null, Type.INTEGER.valueOf(0));
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params) {
        if (params[0].isNull() || params[1].isNull()) return Type.DOUBLE.valueOf(Type.DOUBLE.nullOf());

        double number = (Double) params[0].getValue();
        int numDigits = (Integer) params[1].getValue();
        return Type.DOUBLE.valueOf(trunc(number, numDigits));
    }

    /**
     * A negative dec truncates left of the decimal point: trunc(1234, -2) floors 12.34 to 12 and
     * scales it back to 1200, while trunc(-2.78, 0) gives -2.
     */
    public static double trunc(double v, int dec) {
        int s = (v < 0) ? -1 : 1;
        double a = Math.floor(Math.abs(v) * Math.pow(10, dec));
        return s * a * Math.pow(10, -dec);
    }
}
