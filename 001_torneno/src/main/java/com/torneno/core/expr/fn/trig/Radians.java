/*
 * Per-element conversion from degrees to radians, using Math.toRadians. For example, 180 gives π.
 * It is declared supported in every evaluation environment.
 */
package com.torneno.core.expr.fn.trig;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformDouble;

import java.util.Set;

public class Radians extends UniformDouble {
	public static final String FN_NAME = "radians";

	@Override
	public Double op(Double item) {
		return Math.toRadians(item);
	}

	@Override
	public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
		return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
	}
}
