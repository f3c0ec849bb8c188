/*
 * Expression function that asserts two values are equal after both are normalized. It accepts an
 * optional leading message. On a mismatch it throws AppianComparisonFailure carrying the message
 * and both normalized values; on a match it returns boolean true.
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

public final class AppianAssertEquals extends PublicFunction{
    private static final NormalizeUiExpression NORMALIZE = new NormalizeUiExpression();

    public static final String FN_NAME = "assertEquals";

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 2, 3);
        String message;
        Value expected;
        Value actual;
        // Two arguments mean expected then actual with an empty message; three put the message
        // first, so assertEquals("m", a, b) compares a with b.
        if(value.length == 2) {
            message = "";
            expected = normalize(evalPath, value[0], context);
            actual = normalize(evalPath, value[1], context);
        } else {
            message = Type.STRING.castStorage(value[0], context);
            expected = normalize(evalPath, value[1], context);
            actual = normalize(evalPath, value[2],context);
        }
        // Identical references short-circuit to success without calling equals.
        if(expected == actual) {
            return Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
        } else {
            assertEquals(message, expected, actual);
        }
        return Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
    }

    private void assertEquals(String message, Value expected, Value actual) {
        // A type difference only extends the message; whether the call fails still depends on
        // equals below.
        if(!expected.getType().equals(actual.getType())) {
            message +=  "The types did not match";
        }
        if (!expected.equals(actual)) {
            throw new AppianComparisonFailure(new AssertionError(message), expected, actual);
        }
    }

    private final Value normalize(EvalPath evalPath, Value ui, AppianScriptContext context) throws ScriptException {
        return NORMALIZE.eval(evalPath, new Value[] { ui.clone() }, context);
    }

}
