/*
 * Increments a named counter picked by its single argument and returns the counter's new value.
 * The argument's text becomes the suffix of a counter id, and IncrementCounter keeps the counter
 * in the top parent context's bindings, starting at 0 on first use.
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
 * A function that increments the designer contextual counter
 */
public class IncrementContextualCounter extends Function {
    public static final Id FN_ID = new Id(Domain.SYS, "incrementContextualCounter");

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 1, 1);

        // A null or zero-length argument raises an error instead of forming a counter id.
        if (Value.isNull(value[0]) || value[0].getLength() == 0) {
            throw new IllegalArgumentException("A null parameter has been passed.");
        }

        String counterKeySuffix = value[0].toString();

        return IncrementCounter.getCounterValueAndIncrement(context, counterKeySuffix);
    }

    /**
     * Each call must reach the counter, so results are never cached.
     */
    @Override
    public boolean isCacheable() {
        return false;
    }
}
