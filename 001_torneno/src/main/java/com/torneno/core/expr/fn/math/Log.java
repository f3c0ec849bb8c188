package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class Log extends PublicSignature {
	public static final String FN_NAME = "log";

	public Log() {
        super(Type.DOUBLE, new Type[] {Type.DOUBLE, Type.DOUBLE});
        // The base defaults to 10.
        setDefaultParameters(null, Type.DOUBLE.valueOf(10.0));
    }

	@Override
	protected Value op(boolean[] scalar, Value[] params) {
		Double number = (Double) params[0].getValue();
		Double base = (Double) params[1].getValue();
		return Type.DOUBLE.valueOf(log(number, base));
	}

	/**
	 * For example, log(8,2) = 2.0794/0.6931 = 3. A base of 1 divides by ln(1) = 0, giving
	 * infinity, or NaN when the number is also 1.
	 */
	public static Double log(Double number, Double base) {
		if (number != null && base != null) {
			//log_y(x) = ln(x) / ln(y)
			return Math.log(number) / Math.log(base);
    }
    return null;
	}

	@Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
		return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
	}
}
