package com.torneno.core.expr.fn.convert;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

/**
 * Holds a fixed target and a counter starting at 0, so each call to iterate receives the next
 * index: 0, 1, 2 and so on.
 */
final class IterationApplier<T> {

    /**
     * The functional interface for the function to apply to the target.
     */
    @FunctionalInterface
    public interface IterationFunction<T> {
        /**
         * Applies the function to the target.
         * 
         * @param index  The current iteration index.
         * @param target The target being iterated.
         * @return The result of this iteration.
         */
        public Value apply(int index, T target) throws ScriptException;
    }
    
    private final T target;
    private int iterationIndex;
    
    /**
     * Applies functions to a target, passing an index that increases with each iteration.
     * 
     * @param target The target to iterate through.
     */
    public IterationApplier(T target) {
        this.target = target;
        this.iterationIndex = 0;
    }
    
    public Value iterate(IterationFunction<T> func) throws ScriptException {
        Value result = func.apply(iterationIndex, target);
        // The index advances only after apply returns normally. If apply throws, the next call
        // receives the same index again.
        iterationIndex++;
        return result;
    }

    public T getTarget() {
        return target;
    }
}
