/*
 * Wraps a fixed double as an expression function that takes no arguments. The constructor boxes
 * the number into a DOUBLE value once, eval hands back that same value on each call, and analyze
 * reports it as a known structure value. By default it declares support only for the low-code
 * platform environment; the two-argument constructor replaces that set with the caller's.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureValue;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.Set;

public class DoubleConstant extends PublicFunction {
    private Value constant;
    private Set<EvaluationEnvironmentType> supportedEvaluationEnvironmentTypes = 
            Sets.immutableEnumSet(EnumSet.of(EvaluationEnvironmentType.LOW_CODE_PLATFORM));

    public DoubleConstant(double constant) {
        this.constant = Type.DOUBLE.valueOf(Double.valueOf(constant));
    }

    public DoubleConstant(double constant, Set<EvaluationEnvironmentType> supportedEnvironmentTypes) {
        this(constant);
        // The given set is assigned by reference, so it is exactly what
        // getSupportedEvaluationEnvironmentTypes returns.
        supportedEvaluationEnvironmentTypes = supportedEnvironmentTypes;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    	check(value, 0);
        return constant;
    }

    @Override
    public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    	return new StructureValue(constant);
    }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return supportedEvaluationEnvironmentTypes;
    }
}
