package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;

/**
 * Returns the first argument if it is not null or the second one otherwise
 */
public class Nvl extends Function implements Constants {
    @Override
    public Value eval(EvalPath evalPath, Value value[], AppianScriptContext context) {
        check(value, 2, 2);

        // Java null and a null-valued argument are both treated as null. The second argument is
        // returned as is, even if it is null too.
        if ((value[0] != null) && !value[0].isNull()) {
            return value[0];
        }

        return value[1];
    }
}
