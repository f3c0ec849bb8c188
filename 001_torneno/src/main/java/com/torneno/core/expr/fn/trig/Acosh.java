/*
 * Inverse hyperbolic cosine, computed from a logarithm formula rather than a library call, and
 * declared supported in every evaluation environment.
 */
package com.torneno.core.expr.fn.trig;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformDouble;

import java.util.Set;

public class Acosh extends UniformDouble {
	public static final String FN_NAME = "acosh";

	@Override
	public Double op(Double item) {
		return acosh(item);
	}

	public static Double acosh(Double x) {
		// Valid for x ≥ 1; below that the second root is NaN. For example, x = 1 gives 2·ln(1 + 0)
		// = 0.
		return 2 * Math.log(Math.sqrt((x + 1.0) / 2.0) + Math.sqrt((x - 1.0) / 2.0));
	}

	@Override
	public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
		return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
	}
}
