/*
 * Base for steps applied during a transformation pass, where each object is offered together with
 * a kind and only a transformer of that same kind acts on it.
 */
package com.torneno.core.design;

import com.torneno.core.design.validation.Location;
import com.torneno.suiteapi.process.ProcessVariable;

import java.util.Set;

public abstract class Transformer<T> {
    private final Type type;

    public enum Type {
        EXPR,
        PROCESS_VARIABLE,
        IMMEDIATE;
    }
    protected Transformer(Type type) {
        this.type = type;
    }
    public final Object transform(Object input, Type type, Set<ProcessVariable> validVariables, Location location) throws Exception {
        // if the transformer type does not equal the current type then do not alter input
        if (type != this.type) {
            return input;
        }
        // The cast to T is unchecked, so callers must pass an object of the matching kind's type.
        return transform((T) input, validVariables, location);
    }
    protected abstract T transform(T input, Set<ProcessVariable> validVariables, Location location) throws Exception;

    public boolean isImmediateTransformation() {
        return false;
    }


}
