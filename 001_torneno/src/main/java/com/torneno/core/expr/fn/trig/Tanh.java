/*
 * Per-element hyperbolic tangent, using Math.tanh. Results stay in [-1, 1], and 0 gives 0. It is
 * declared supported in every evaluation environment.
 */
package com.torneno.core.expr.fn.trig;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformDouble;

import java.util.Set;

public class Tanh extends UniformDouble {
	public static final String FN_NAME = "tanh";

	@Override
	public Double op(Double item) {
		return Math.tanh(item);
	}

	@Override
	public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
		return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
	}
}
