/*
 * Exposes an internal expression function that takes exactly one argument, renders it as text and
 * converts it with the context's strict expression transformer, returning the outcome as a string
 * value.
 */
package com.torneno.core.expr.fn.scripting;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class ConvertRuleNamesAndTypesToUuids extends PublicFunction {

    public static final String FN_NAME = "convertRuleNamesAndTypesToUuids_appian_internal";

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
            throws ScriptException {
        check(value, 1, 1);
        String expression = value[0].toString(context);
        String convertedExpression;
        // Any exception from the transformer is caught and the original text is returned instead,
        // so a failed conversion looks the same as one that changed nothing.
        try {
            convertedExpression = context.getExpressionEnvironment().getStrictExpressionTransformer().convertRuleNamesAndTypesToUuids(expression);
        } catch (Exception e) {
            convertedExpression = expression;
        }
        return Type.STRING.valueOf(convertedExpression);
    }
}
