package com.torneno.core.expr.fn.designer;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A function to clear the designer counter
 */
public class ClearCounter extends PublicFunction {
    public static final Id FN_ID = new Id(Domain.SYS, "clearCounter");

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        // No arguments are accepted, and this always clears the default counter.
        check(value, 0, 0);
        return clearCounter(context, IncrementCounter.COUNTER_KEY);
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    /**
     * Clears a counter. This will clear the counter by setting the counter's value to -1. After clearing, any subsequent calls
     * to {@link IncrementCounter} will return 0, which corresponds to the first element in the list.
     * 
     * @param context the context whose top parent holds the counter
     * @param counterKey the id the counter is bound to
     * @return the counter's previous value, or a null integer if there was no counter
     */
    static Value clearCounter(AppianScriptContext context, Id counterKey) {
        // The counter lives in the top parent's bindings, so every nested context shares one
        // counter.
        AppianBindings bindings = context.getAppianTopParent().getBindings();

        @SuppressWarnings("unchecked")
        Value<AtomicInteger> counterValue = (Value<AtomicInteger>)bindings.get(counterKey);

        // When no counter exists yet, one is created at -1 so the next increment returns 0. Null
        // is returned as the previous value.
        if (Value.isNull(counterValue)) {
            AtomicInteger atomicCounter = new AtomicInteger(-1);
            bindings.set(counterKey, Type.UNSAFE_COUNTER.valueOf(atomicCounter));

            return Type.INTEGER.nullValue();
        }

        AtomicInteger atomicCounter = counterValue.getValue();
        // The read and the reset happen as one atomic step. After three increments this returns 2.
        int previousInt = atomicCounter.getAndSet(-1);

        return Type.INTEGER.valueOf(previousInt);
    }
}
