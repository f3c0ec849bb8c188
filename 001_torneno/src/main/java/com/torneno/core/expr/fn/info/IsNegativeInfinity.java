/*
 * Implements isnegativeinfinity(). op passes each Double item to the static test, which compares
 * it for equality with Double.NEGATIVE_INFINITY; null gives false.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformBooleanFromDouble;

import java.util.Set;

public class IsNegativeInfinity extends UniformBooleanFromDouble {
    public static final String FN_NAME = "isnegativeinfinity";
    public IsNegativeInfinity() {
    }

    @Override
    public Integer op(Double item) {
        return isNegativeInfinity(item);
    }

    public static Integer isNegativeInfinity(Double item) {
        if (item == null) {
            return Constants.BOOLEAN_FALSE;
        }
        double num = item;
        // This is an exact comparison, so positive infinity gives false, and so does NaN, which
        // compares unequal to everything.
        return num == Double.NEGATIVE_INFINITY ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
    }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
      return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }
}
