/*
 * Implements update. The first argument is the data and the last is the new value. Every argument
 * between them is an index, and Data.update applies all of them with the session.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.Data;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Set;

public class Update extends PublicFunction  {
	public static final String FN_NAME = "update";
	
    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 3);
        // For the four arguments (d, 1, 2, x), idx becomes [1, 2] and x is written at that path.
        // With three arguments, idx holds one index.
        Value[] idx = new Value[value.length-2];
        System.arraycopy(value, 1, idx, 0, idx.length);
        try {
            return Data.update(value[0], idx, value[value.length-1], context.getSession());
        } catch (InvalidTypeException e) {
            throw new FunctionException("Invalid type: " + e.getMessage(), e);
        }
    }
    
    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }
}
