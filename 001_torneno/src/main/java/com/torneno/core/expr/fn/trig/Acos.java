/*
 * Per-element arccosine, using Math.acos. Inputs in [-1, 1] map to [0, π], and inputs outside that
 * range give NaN. It is declared supported in every evaluation environment.
 */
package com.torneno.core.expr.fn.trig;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformDouble;

import java.util.Set;

public class Acos extends UniformDouble {
	public static final String FN_NAME = "acos";

	@Override
	public Double op(Double item) {
		return Math.acos(item);
	}

	@Override
	public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
		return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
	}
}
