/*
 * Per-element arcsine, using Math.asin. Inputs in [-1, 1] map to [-π/2, π/2], and inputs outside
 * that range give NaN. It is declared supported everywhere.
 */
package com.torneno.core.expr.fn.trig;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformDouble;

import java.util.Set;

public class Asin extends UniformDouble {
	public static final String FN_NAME = "asin";

	@Override
	public Double op(Double item) {
		return Math.asin(item);
	}

	@Override
	public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
		return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
	}
}
