/*
 * Implements isinfinite(). op hands each Double item to the static isInfinite. Null gives false,
 * both positive and negative infinity give true, and NaN gives false.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformBooleanFromDouble;

import java.util.Set;

public class IsInfinite extends UniformBooleanFromDouble {
    public static final String FN_NAME = "isinfinite";
    public IsInfinite() {
    }

    @Override
    public Integer op(Double item) {
        return isInfinite(item);
    }

    public static Integer isInfinite(Double item) {
        if (item == null) {
            return Constants.BOOLEAN_FALSE;
        }
        double num = item;
        return Double.isInfinite(num) ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
    }

    /**
     * Declares the function usable in every evaluation environment type.
     */
    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
      return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }
}
