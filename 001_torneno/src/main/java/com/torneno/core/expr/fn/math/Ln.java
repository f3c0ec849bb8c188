/*
 * Takes the natural logarithm of each double through Math.log, so ln(0) gives negative infinity
 * and a negative argument gives NaN rather than an error.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformDouble;

import java.util.Set;

public class Ln extends UniformDouble {
	public static final String FN_NAME = "ln";
	
	@Override
    public Double op(Double item) {
        return Math.log(item);
    }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }
}
