/*
 * Implements isnull(), which takes exactly one argument. It returns true when the argument slot
 * itself is null or when the Value reports null content. Unlike isanynull, it does not look inside
 * the elements of a list.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class IsNull extends PublicFunction {
    public static final String FN_NAME = "isnull";

    public IsNull() {
    }

    @Override
    public Value eval(EvalPath scriptPath, Value[] params, AppianScriptContext asc) {
        check(params, 1, 1);

        //If we have a null value, or that value's content itself is null
        if ((params[0] == null) || params[0].isNull()) {
            return Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
        }

        return Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
    }

    /**
     * Declares the function usable in every evaluation environment type.
     */
    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
      return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }

}
