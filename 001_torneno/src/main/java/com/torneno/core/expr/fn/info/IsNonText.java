/*
 * Implements isnontext() as the negation of IsText.isText applied to the argument's type. It
 * shares that method's notion of text and never inspects the content.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class IsNonText extends PublicFunction {
    public static final String FN_NAME = "isnontext";

    public IsNonText() {
    }

    @Override
    public Value eval(EvalPath scriptPath, Value[] params, AppianScriptContext asc) {
        check(params, 1);
        return !IsText.isText(params[0].getType()) ?
                Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE) :
                Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
    }
}
