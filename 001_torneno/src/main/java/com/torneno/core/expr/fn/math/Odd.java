/*
 * Maps a double to an integer. Infinities are handled first; otherwise 1 plus the magnitude is
 * passed to Ceiling.ceiling with significance 2.0, 1 is subtracted and the sign is restored.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformIntegerFromDouble;

import java.util.Set;

public class Odd extends UniformIntegerFromDouble {
    public static final String FN_NAME = "odd";

    @Override
    public Integer op(Double item) {
        return odd(item);
    }

	public static int odd(double x) {
		if (x==Double.POSITIVE_INFINITY) return Integer.MAX_VALUE;
		if (x==Double.NEGATIVE_INFINITY) return Integer.MIN_VALUE+1;

		int s = (x < 0.0 ? -1 : 1);
		int v = (int) (s * (Ceiling.ceiling(1+Math.abs(x),2.0)-1));
		// A cast that saturates at Integer.MIN_VALUE becomes MIN_VALUE+1, matching the
		// negative-infinity result.
		return (v==Integer.MIN_VALUE) ? Integer.MIN_VALUE+1 : v;
    }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }
}
