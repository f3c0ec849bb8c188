/*
 * Shared base for looping expression functions. Subclasses pass their arguments and a
 * Functions.ListItemHandler to evaluateList, which builds a new HigherOrderFunction for the call
 * and applies it to the list. The three shorter evaluateList overloads set the accumulator, custom
 * identifiers and parallel hints to null as needed, then delegate to the full form. getContext
 * slices off the trailing arguments that travel along as extra context.
 */
package com.torneno.core.expr.fn.looping;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;

public abstract class LoopingFunction extends PublicFunction {

    // the index of the function that will be applied by a looping function
    private static final int APPLIED_FUNCTION_INDEX = 0;

    /**
     * Looping calls report false here, so they are not hidden from traces.
     */
    @Override
    public boolean hideFromTrace() {
        return false;
    }

    /**
     * Copies the arguments from startIndex to the end, so five values with startIndex 2 give the
     * last three. When nothing lies past startIndex the result is null, not an empty array, and
     * the handler receives null context.
     */
    Value[] getContext(Value[] values, int startIndex) {
        return values.length > startIndex ? Arrays.copyOfRange(values, startIndex, values.length) : null;
    }

    /**
     * A fresh HigherOrderFunction is built on every call from the handler, the script context and
     * the call-site info. It is told to read the applied function from argument position 0 and is
     * given the parallel hints, which may be null.
     */
    HigherOrderFunction getHigherOrderFunction(Functions.ListItemHandler handler, AppianScriptContext context, EvalPath evalPath, Value parallelHints) {
        HigherOrderFunction higherOrderFunction = new HigherOrderFunction(handler, context, createCallSiteInfo(context, evalPath));
        higherOrderFunction.setAppliedFunctionIndex(APPLIED_FUNCTION_INDEX);
        higherOrderFunction.setParallelHints(parallelHints);
        return higherOrderFunction;
    }

    Value evaluateList(EvalPath evalPath, Functions.ListItemHandler handler, Value predicate, Value list, Value defaultValue, Value[] ctx,
            AppianScriptContext scriptContext) throws ScriptException {
        return evaluateList(evalPath, handler, predicate, list, defaultValue, null, null, ctx, scriptContext);
    }

    Value evaluateList(EvalPath evalPath, Functions.ListItemHandler handler, Value predicate, Value list, Value defaultValue, Value accumulator, Value[] ctx,
            AppianScriptContext scriptContext) throws ScriptException {
        return evaluateList(evalPath, handler, predicate, list, defaultValue, accumulator, null, ctx, scriptContext);
    }

    Value evaluateList(EvalPath evalPath, Functions.ListItemHandler handler, Value predicate, Value list, Value defaultValue, Value accumulator,
            Value customIdentifiers, Value[] ctx, AppianScriptContext scriptContext) throws ScriptException {
        return evaluateList(evalPath, handler, predicate, list, defaultValue, accumulator, customIdentifiers, ctx, scriptContext, null);
    }

    /**
     * The other overloads end up here; apply receives this function along with the predicate,
     * list, default value, accumulator, custom identifiers and context values.
     */
    Value evaluateList(EvalPath evalPath, Functions.ListItemHandler handler, Value predicate, Value list, Value defaultValue, Value accumulator,
            Value customIdentifiers, Value[] ctx, AppianScriptContext scriptContext, Value parallelHints) throws ScriptException {
        try {
            final Value retVal = getHigherOrderFunction(handler, scriptContext, evalPath, parallelHints)
                    .apply(this, evalPath, predicate, list, defaultValue, accumulator, customIdentifiers, scriptContext, ctx);
            return retVal;
        } catch (ExpressionRuntimeException e) {
            // if the nested function throws an ExpressionRuntimeException just pass it up without wrapping it
            throw e;
        } catch (Exception e) {
            // Any other exception is wrapped so that it leaves this method as an
            // ExpressionRuntimeException.
            throw new ExpressionRuntimeException(e);
        }
    }

}
