/*
 * Per-element tangent of an angle in radians, using Math.tan. For example, π/4 gives about 1. It
 * is declared supported in every evaluation environment.
 */
package com.torneno.core.expr.fn.trig;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformDouble;

import java.util.Set;

public class Tan extends UniformDouble {
	public static final String FN_NAME = "tan";

	@Override
	public Double op(Double item) {
		return Math.tan(item);
	}

	@Override
	public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
		return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
	}
}
