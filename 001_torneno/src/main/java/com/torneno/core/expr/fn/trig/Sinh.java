/*
 * Per-element hyperbolic sine, using Math.sinh. For example, 0 gives 0, and large values of |x|
 * overflow to ±Infinity. It is declared supported everywhere.
 */
package com.torneno.core.expr.fn.trig;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformDouble;

import java.util.Set;

public class Sinh extends UniformDouble {
	public static final String FN_NAME = "sinh";

	@Override
	public Double op(Double item) {
		return Math.sinh(item);
	}

	@Override
	public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
		return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
	}
}
