/*
 * Expression function that asserts two normalized values differ, taking an optional leading
 * message as assertEquals does. Values of different types always pass, since the check returns
 * before comparing them. Values of the same type fail with AppianComparisonFailure when equals
 * holds.
 */
package com.torneno.core.expr.fn.test;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.AppianComparisonFailure;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class AppianAssertNotEquals extends PublicFunction{
    private static final NormalizeUiExpression NORMALIZE = new NormalizeUiExpression();

    public static final String FN_NAME = "assertNotEquals";

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 2, 3);
        String message;
        Value expected;
        Value actual;
        // Argument layout matches assertEquals: two arguments mean no message, three put the
        // message first.
        if(value.length == 2) {
            message = "";
            expected = normalize(evalPath, value[0], context);
            actual = normalize(evalPath, value[1], context);
        } else {
            message = Type.STRING.castStorage(value[0], context);
            expected = normalize(evalPath, value[1], context);
            actual = normalize(evalPath, value[2],context);
        }
        if(expected == actual) {
            return Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
        } else {
            assertNotEquals(message, expected, actual);
        }
        return Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
    }

    private void assertNotEquals(String message, Value expected, Value actual) {
        // Differing types count as not equal, so no exception is raised.
        if(!expected.getType().equals(actual.getType())) {
            return;
        }
        if (expected.equals(actual)) {
            throw new AppianComparisonFailure(new AssertionError(message), expected, actual);
        }
    }

    private final Value normalize(EvalPath evalPath, Value ui, AppianScriptContext context) {
        // Hands the normalize function a clone of the argument together with the caller's eval
        // path.
        return NORMALIZE.eval(evalPath, new Value[] { ui.clone() }, context);
    }
}
