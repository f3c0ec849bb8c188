/*
 * Implements reduce by delegating to evaluateList with the Functions.REDUCE handler. The arguments
 * are read as function, initial value and list, and anything after the third is passed on as
 * context.
 */
package com.torneno.core.expr.fn.looping;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class Reduce extends LoopingFunction {
    public static final String FN_NAME = "reduce";
    public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext scriptContext) throws ScriptException {
        check(value, 3);
        // value[1] fills both the default value and the starting accumulator, and value[2] is the
        // list. So for reduce(fn, 0, list) the accumulator starts at 0, and 0 is also what the
        // handler gets as its default.
        return evaluateList(evalPath, Functions.REDUCE, value[0], value[2], value[1], value[1], getContext(value, 3), scriptContext);
    }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }

    @Override
    public final boolean isSystemOnly() {
        return false;
    }
}
