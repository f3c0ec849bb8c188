/*
 * Inverse hyperbolic sine, computed with a logarithm formula and declared supported in every
 * evaluation environment.
 */
package com.torneno.core.expr.fn.trig;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformDouble;

import java.util.Set;

public class Asinh extends UniformDouble {
	public static final String FN_NAME = "asinh";

	@Override
	public Double op(Double item) {
		return asinh(item);
	}

	public static Double asinh(Double x) {
		// Computes ln(x + √(1 + x²)), which is defined for every finite x; for example, x = 0
		// gives ln(1) = 0.
		return Math.log(x + Math.sqrt(1 + Math.pow(x, 2.0)));
	}

	@Override
	public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
		return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
	}
}
