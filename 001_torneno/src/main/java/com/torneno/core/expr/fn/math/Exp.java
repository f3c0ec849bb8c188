/*
 * Computes e raised to the argument, for a scalar or for each item of a list of doubles; with no
 * arguments at all it returns e itself. Non-empty calls go through evalChecked, and null items
 * stay null instead of raising errors.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.UniformDouble;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.Set;

public class Exp extends UniformDouble {
    public static final String FN_NAME = "exp";
    /**
     * Defaults to the low-code platform only; the second constructor replaces this set.
     */
    private Set<EvaluationEnvironmentType> supportedEvaluationEnvironmentTypes = 
            Sets.immutableEnumSet(EnumSet.of(EvaluationEnvironmentType.LOW_CODE_PLATFORM));

    public Exp() {
    }

    public Exp(Set<EvaluationEnvironmentType> supportedEnvironmentTypes) {
        supportedEvaluationEnvironmentTypes = supportedEnvironmentTypes;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    	// A call with zero arguments, as in exp(), short-circuits to Math.E before any argument
    	// checking.
    	if (value.length==0) {
            return Type.DOUBLE.valueOf(Double.valueOf(Math.E));
    	}
		return evalChecked(value, context, getArgs());
	}

    @Override
    public Value evalScalar(Value value, AppianScriptContext context, UniformFunctionParameters args) {
        Double item = (Double)value.getValue();
        // A null scalar is wrapped back as a null double.
        if (item != null) {
            item = Math.exp(item);
        }
        return Type.DOUBLE.valueOf(item);
    }

    @Override
    public Value evalList(Value value, AppianScriptContext context, UniformFunctionParameters args) {
        Double[] array = (Double[]) value.getValue();
        // A null list gives a null list of doubles rather than an empty one.
        if (array == null) {
            return Type.LIST_OF_DOUBLE.valueOf((Double[])null);
        }
        else {
            int length = array.length;
            Double[] result = new Double[length];
            for (int i = 0; i < length; i++) {
                Double item = array[i];
                // A null item leaves the matching result slot null, so exp({0,null}) gives
                // {1.0,null}.
                if (item != null) {
                    result[i] = Math.exp(item);
                }
            }
            return Type.LIST_OF_DOUBLE.valueOf(result);
        }
    }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return supportedEvaluationEnvironmentTypes;
    }

}
