/*
 * Resolves a context reference to the value it holds. An argument whose type is not
 * CONTEXT_REFERENCE is returned unchanged.
 */
package com.torneno.core.expr.fn.ref;

import com.torneno.core.Constants;
import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Dereference extends Function implements Constants {

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 1);
        Value arg = value[0];
        if (!CONTEXT_REFERENCE.equals(arg.getType())) {
            return arg;
        }
        ContextReference x = (ContextReference)arg.getValue();
        // A context-reference value whose payload is null yields a NULL-typed value instead of
        // being dereferenced.
        if (x == null) {
            return NULL.valueOf(null);
        }
        return x.getValue();
    }

    @Override
    public boolean supportsReferences() {
        return true;
    }

}
