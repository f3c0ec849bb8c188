package com.torneno.environments.core;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

/** Java counterpart of the Objective-C macros, providing API compatibility for the code that calls them. */
public final class ObjectiveCMacros {

    /**
     * Always false in Java, so branches guarded by it never run.
     */
    public static final boolean IS_DYNAMIC_OFFLINE_IOS_COMPILATION = false;

    /** Must never be called from Java; always fails with an AssertionError. */
    public static Value runInAutoreleasePool(final SupplierWithScriptException<Value> sourceFunction) {
        throw new AssertionError("runInAutoreleasePool should never be called");
    }

    @SuppressWarnings("EmptyMethod")
    private ObjectiveCMacros() {}

    /**
     * Like Supplier, except get may throw ScriptException.
     */
    public interface SupplierWithScriptException<T> {
        T get() throws ScriptException;
    }

}
