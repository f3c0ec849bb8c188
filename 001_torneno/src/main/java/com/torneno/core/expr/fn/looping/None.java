/*
 * Implements none. The first argument is the function to apply, the second is the list, and any
 * further arguments are passed on as context. The work is delegated to evaluateList with the
 * Functions.NONE handler and TRUE as the default value.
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

public class None extends BooleanLoopingFunction {
    public static final String FN_NAME = "none";
    public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 2);
        // TRUE is handed over as the default value.
        return evaluateList(evalPath, Functions.NONE, value[0], value[1], TRUE, getContext(value, 2), context);
    }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }
}
