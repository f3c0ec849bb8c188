/*
 * Reports as a boolean whether its single argument's type equals CONTEXT_REFERENCE.
 */
package com.torneno.core.expr.fn.ref;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class IsReference extends Function implements Constants {

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 1);
        return isContextReference(value[0]) ? BOOLEAN.valueOf(BOOLEAN_TRUE) : BOOLEAN.valueOf(BOOLEAN_FALSE);
    }

    /**
     * A null value contributes a null type, which never equals CONTEXT_REFERENCE, so the result is
     * false rather than an exception.
     */
    static boolean isContextReference(Value value) {
        return CONTEXT_REFERENCE.equals(value == null ? null : value.getType());
    }

    @Override
    public boolean supportsReferences() {
        return true;
    }

}
