/*
 * Inverse hyperbolic tangent, computed from two logarithms and declared supported in every
 * evaluation environment.
 */
package com.torneno.core.expr.fn.trig;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformDouble;

import java.util.Set;

public class Atanh extends UniformDouble {
	public static final String FN_NAME = "atanh";

	@Override
	public Double op(Double item) {
		return atanh(item);
	}

	public static Double atanh(Double x) {
		// Computes (ln(1+x) − ln(1−x)) / 2: x = 0 gives 0, x = 1 gives +Infinity, x = -1 gives
		// -Infinity, and |x| > 1 gives NaN.
		return (Math.log(1 + x) - Math.log(1 - x)) / 2.0;
	}

	@Override
	public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
		return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
	}
}
