/*
 * Shared evaluation for boolean assertion functions. The tested value is normalized, cast to
 * boolean and passed to the subclass's getAcceptedValue, which decides pass or fail. A pass
 * returns boolean true; a fail throws AssertionError with the caller's message or a default one.
 */
package com.torneno.core.expr.fn.test;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

abstract class AppianAssertBooleanBase extends PublicFunction {

    private static final String DEFAULT_FAILURE_MESSAGE_FORMAT = "value was %s";

    private static final NormalizeUiExpression NORMALIZE = new NormalizeUiExpression();

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 1, 2);
        boolean isTrue = false;
        String message = null;

        // With one argument that argument is tested; with two, the first is the message and the
        // second is tested. For assertTrue(false) the default message becomes "value was false".
        if(value.length == 1) {
            // Any cast result other than the true constant counts as false.
            isTrue = Constants.BOOLEAN_TRUE.equals(Type.BOOLEAN.castStorage(
                    normalize(value[0], context),
                    context));
            message = String.format(DEFAULT_FAILURE_MESSAGE_FORMAT, isTrue);
        } else {
            isTrue = Constants.BOOLEAN_TRUE.equals(Type.BOOLEAN.castStorage(
                    normalize(value[1], context),
                    context));
            message = Type.STRING.castStorage(value[0], context);
        }
        if(getAcceptedValue(isTrue)) {
            return Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
        }
        throw new AssertionError("Assertion Failed: " + message);
    }

    abstract boolean getAcceptedValue(boolean machineValue);

    private static final Value normalize(Value ui, AppianScriptContext context) throws ScriptException {
        // Passes a clone of the value and a fresh EvalPath rather than the caller's path.
        return NORMALIZE.eval(EvalPath.init(), new Value[] { ui.clone() },context);
    }
}
