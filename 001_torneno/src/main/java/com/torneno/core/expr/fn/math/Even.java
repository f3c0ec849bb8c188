/*
 * Maps a double to an integer. Infinities are handled first; otherwise the magnitude is rounded
 * through Ceiling.ceiling with significance 2.0 and the sign is restored.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformIntegerFromDouble;

import java.util.Set;

public class Even extends UniformIntegerFromDouble {
    public static final String FN_NAME = "even";

    @Override
    public Integer op(Double item) {
        return even(item);
    }

	public static int even(double x) {
		if (x==Double.POSITIVE_INFINITY) return Integer.MAX_VALUE;
		if (x==Double.NEGATIVE_INFINITY) return Integer.MIN_VALUE+1;

		int s = (x < 0.0 ? -1 : 1);
		int v = (int) (s * Ceiling.ceiling(Math.abs(x),2.0));
		// Casting a huge negative value saturates at Integer.MIN_VALUE; that value is lifted to
		// MIN_VALUE+1, the same value given for negative infinity.
		return (v==Integer.MIN_VALUE) ? Integer.MIN_VALUE+1 : v;
    }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }
}
