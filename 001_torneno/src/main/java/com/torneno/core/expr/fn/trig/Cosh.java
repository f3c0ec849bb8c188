/*
 * Per-element hyperbolic cosine, using Math.cosh. For example, 0 gives 1, and large values of |x|
 * overflow to +Infinity. It is declared supported everywhere.
 */
package com.torneno.core.expr.fn.trig;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformDouble;

import java.util.Set;

public class Cosh extends UniformDouble {
	public static final String FN_NAME = "cosh";

	@Override
	public Double op(Double item) {
		return Math.cosh(item);
	}

	@Override
	public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
		return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
	}
}
