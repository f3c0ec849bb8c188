/*
 * Per-element sine of an angle in radians, using Math.sin. For example, π/2 gives 1 and 0 gives 0.
 * It is declared supported everywhere.
 */
package com.torneno.core.expr.fn.trig;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformDouble;

import java.util.Set;

public class Sin extends UniformDouble {
	public static final String FN_NAME = "sin";

	@Override
	public Double op(Double item) {
		return Math.sin(item);
	}

	@Override
	public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
		return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
	}
}
