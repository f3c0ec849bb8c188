package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * Function to return remainder after division.
 *
 * mod(26,5) --> 1
 * mod(11.25,2.5) --> 1.25
 */
public class Mod extends PublicSignature {
    public static final String FN_NAME ="mod";

    public Mod() {
        super(Type.DOUBLE, new Type[] {Type.DOUBLE, Type.DOUBLE});
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params) {
        Double n = (Double) params[0].getValue();
        Double d = (Double) params[1].getValue();
        return Type.DOUBLE.valueOf(mod(n, d));
    }

    /**
     * Return n-d* floor(n/d) so that sign == sign(d)
     * @param n number
     * @param d denominator
     * @return (n mod d)
     */
    public static Double mod(Double n, Double d) {
    	// If either argument is null, the result is null.
    	if (n != null && d != null) {
            // An infinite divisor always yields NaN.
            if (!Double.isInfinite(d)) {
                // The result takes the sign of d. For example, mod(-7,3) = -7 - 3·(-3) = 2, and
                // mod(7,-3) = 7 - (-3)·(-3) = -2.
                return n - (d * Math.floor(n / d));
            }
            else {
                return Double.NaN;
            }
        }
    	return null;
    }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }
}
