/*
 * Clears a named counter picked by its single argument, sharing the reset logic of ClearCounter,
 * which sets the counter in the top parent context's bindings to -1 and returns its previous
 * value.
 */
package com.torneno.core.expr.fn.designer;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;

/**
 * A function that clears the designer contextual counter
 */
public class ClearContextualCounter extends Function {
    public static final Id FN_ID = new Id(Domain.SYS, "clearContextualCounter");

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 1, 1);

        String counterKeySuffix = value[0].toString();
        // The suffix must produce the same id that IncrementCounter builds for the contextual
        // counter, or a different counter would be cleared.
        Id counterId = new Id(Domain.FLOW, "counter_" + counterKeySuffix);

        return ClearCounter.clearCounter(context, counterId);
    }

    /**
     * Evaluation changes shared counter state, so a cached result would skip the reset.
     */
    @Override
    public boolean isCacheable() {
        return false;
    }
}
