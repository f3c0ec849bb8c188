/*
 * Evaluates an expression string as a constant: it parses the text, builds a script context
 * restricted to constant evaluation and named "constant", and evaluates the parse in it.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

public final class ExpressionUtils {
    private ExpressionUtils() {
    }

    /*
     * This method can be used to evaluate a constant expression, in a context that only allows constant evaluation.
     */
    public static Value evaluateConstant(final String expression) throws ScriptException {
        try {
            final Parse parse = ParseFactory.create(expression);
            final AppianScriptContext constantContext = AppianScriptContextBuilder.init().constantEvaluationOnly(true).build();
            constantContext.setName("constant");
            return parse.eval(constantContext);
        } catch (final ScriptException e) {
            throw e;
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Throwable t) {
            throw new ExpressionRuntimeException(t);
        }
    }
}
