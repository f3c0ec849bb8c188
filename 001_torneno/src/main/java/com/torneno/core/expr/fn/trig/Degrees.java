/*
 * Per-element conversion from radians to degrees, using Math.toDegrees. For example, π gives
 * 180.0. It is declared supported in every evaluation environment.
 */
package com.torneno.core.expr.fn.trig;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformDouble;

import java.util.Set;

public class Degrees extends UniformDouble {
	public static final String FN_NAME = "degrees";

	@Override
	public Double op(Double item) {
		return Math.toDegrees(item);
	}

	@Override
	public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
		return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
	}
}
