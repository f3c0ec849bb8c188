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
 * A function to increment the designer counter. Each call to acquire the next counter value should use this function.
 */
public class IncrementCounter extends PublicFunction {
    /*
     * The id the counter is stored under in the bindings of the Appian Script Context top parent.
     */
    @SuppressWarnings("deprecation")
    static final Id COUNTER_KEY = new Id(Domain.FLOW, "counter");
    public static final Id FN_ID = new Id(Domain.SYS, "incrementCounter");

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value,0,0);

        // A null suffix selects the default COUNTER_KEY counter.
        return getCounterValueAndIncrement(context, null);
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    /**
     * Increments the counter and gets its value.
     * @param context the context whose top parent holds the counter
     * @return the value of the counter after incrementing; the first call returns 0
     */
    public static Value<?> getCounterValueAndIncrement(AppianScriptContext context) {
        // This overload always uses the default counter.
        return getCounterValueAndIncrement(context, null);
    }

    /**
     * Increments the counter and gets its value.
     *
     * @param context the context whose top parent holds the counter
     * @param counterKeySuffix suffix of the counter's id, or null for the default counter
     * @return the value of the counter after incrementing; the first call returns 0
     */
    static Value<?> getCounterValueAndIncrement(AppianScriptContext context, String counterKeySuffix) {

        // Suffix "a" maps to FLOW counter_a. ClearContextualCounter builds the same id, so the two
        // must stay in step.
        Id counterId = (counterKeySuffix != null)
                ? new Id(Domain.FLOW, "counter_" + counterKeySuffix)
                : COUNTER_KEY;

        // The top parent's bindings hold the counter, so nested contexts share one sequence.
        AppianBindings bindings = context.getAppianTopParent().getBindings();

        @SuppressWarnings("unchecked")
        Value<AtomicInteger> counterValue = (Value<AtomicInteger>)bindings.get(counterId);
        AtomicInteger atomicCounter;

        if (Value.isNull(counterValue)) {
            atomicCounter = new AtomicInteger(-1); // Should be -1 so that calling incrementAndGet below increments to 0, calling it
                                                   // again increments to 1, etc
            bindings.set(counterId, Type.UNSAFE_COUNTER.valueOf(atomicCounter));
        } else {
            atomicCounter = counterValue.getValue();
        }

        // The AtomicInteger stored in the bindings is mutated in place, so no second set is
        // needed. A fresh counter yields 0, then 1, and so on.
        int valueAfterIncrement = atomicCounter.incrementAndGet();

        return Type.INTEGER.valueOf(valueAfterIncrement);
    }
}
