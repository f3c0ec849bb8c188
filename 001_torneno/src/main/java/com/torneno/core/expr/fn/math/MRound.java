/*
 * Rounds a double to the nearest multiple of a second double; a null in either argument gives a
 * null result.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * Function to round to the nearest multiple, halves away from zero.
 *
 * mround(2.5,1) --> 3
 * mround(-3.041,5) --> -5
 * etc
 */
public class MRound extends PublicSignature {
    public static final String FN_NAME ="mround";

    public MRound() {
        super(Type.DOUBLE, new Type[] {Type.DOUBLE, Type.DOUBLE});
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params) {
    	Double number = (Double) params[0].getValue();
    	Double multiple = (Double) params[1].getValue();
    	return Type.DOUBLE.valueOf(mround(number, multiple));
    }

    public static Double mround(Double x, Double y) {
    	if (x != null && y != null) {
        	double a = x / y;
        	int s = (a < 0.0 ? -1 : 1);
        	a = Math.abs(a);
        	double fa = Math.floor(a);
        	// The magnitude of the quotient is rounded half up: mround(-3.041,5) has a = 0.6082,
        	// whose fractional part is at least 0.5, so a becomes 1 and the result is -1·1·5 = -5.
        	a = (0.5 > (a % 1.0) ? fa : fa + 1.0);
        	return s * a * y;
        }
    	return null;
    }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    	return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }
}
