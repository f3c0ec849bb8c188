/*
 * Per-element arctangent, using Math.atan. Any finite input maps into (-π/2, π/2), and the
 * function is declared supported in every evaluation environment.
 */
package com.torneno.core.expr.fn.trig;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformDouble;

import java.util.Set;

public class Atan extends UniformDouble {
	public static final String FN_NAME = "atan";

	@Override
	public Double op(Double item) {
		return Math.atan(item);
	}

	@Override
	public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
		return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
	}
}
