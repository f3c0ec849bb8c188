/*
 * Returns its one argument exactly as given; check rejects any other argument count.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;

/**
 * Identity function. Simply returns the parameter it is given.
 */

public class Identity extends Function implements Constants {

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 1, 1);
        return value[0];
    }

    /**
     * Reports reference support to callers; eval returns the argument without inspecting it either
     * way.
     */
    @Override
    public boolean supportsReferences() {
        return true;
    }
}
