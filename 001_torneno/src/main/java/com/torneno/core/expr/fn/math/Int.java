/*
 * Converts doubles to integers by flooring, so int(2.7) is 2 and int(-2.5) is -3, with infinities
 * clamped to the int range.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformIntegerFromDouble;

import java.util.Set;

public class Int extends UniformIntegerFromDouble {
    public static final String FN_NAME = "int";

    @Override
    public Integer op(Double x) {
        return trunc(x);
    }

    public static int trunc(double x) {
        if (x==Double.POSITIVE_INFINITY) return Integer.MAX_VALUE;
        if (x==Double.NEGATIVE_INFINITY) return Integer.MIN_VALUE+1;
        // NaN has no integer result and is reported as a null-content error.
        if (Double.isNaN(x)) throw new NullPointerException("Invalid function result (contains null)" );
        int v = (int) Math.floor(x);
        // A cast that saturates at Integer.MIN_VALUE is raised by one to match the
        // negative-infinity result.
        return (v==Integer.MIN_VALUE) ? Integer.MIN_VALUE+1 : v;
    }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }
}
