/*
 * Rounds a double to a number of decimal places, with the digit count defaulting to 2, and ties go
 * away from zero; a null number or a null digit count gives a null double.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Round extends Signature {
    public Round () {
        super(Type.DOUBLE, new Type[] {Type.DOUBLE, Type.INTEGER});
        setDefaultParameters(null, Type.INTEGER.valueOf(2));
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params) {
        if (params[0].isNull() || params[1].isNull()) return Type.DOUBLE.valueOf(null);

        double number = (Double) params[0].getValue();
        int num_digits = (Integer) params[1].getValue();
        return Type.DOUBLE.valueOf(round(number, num_digits));
    }

    public static double round(double v, int dec) {
        int s = (v < 0) ? -1 : 1;
        double a = Math.abs(v) * Math.pow(10, dec);
        double fa = Math.floor(a);
        // The fraction left after flooring picks the direction: for round(-1.25, 1), a is 12.5 and
        // its fraction .5 is not below .5, so fa becomes 13 and the result is -1.3.
        fa = (.5 > a % 1) ? fa : fa + 1;
        return s * fa * Math.pow(10, -dec);
    }
}
