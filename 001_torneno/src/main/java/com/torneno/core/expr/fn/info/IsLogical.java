/*
 * Implements islogical(), which answers from the argument's declared type only, never its content.
 * It is true for BOOLEAN or LIST_OF_BOOLEAN, so a boolean-typed null still counts as logical.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class IsLogical extends PublicFunction {
    public static final String FN_NAME = "islogical";

    public IsLogical() {
    }

    @Override
    public Value eval(EvalPath scriptPath, Value[] params, AppianScriptContext asc) {
        check(params, 1);
        return isBoolean(params[0].getType()) ?
                Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE) :
                Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
    }

    /**
     * Uses exact type equality, so any other type, including integers holding 0 or 1, gives false.
     * It is public and static, so it can be called without an instance.
     */
    public static boolean isBoolean(final Type type) {
        if (Type.BOOLEAN.equals(type)) {
            return true;
        }
        if (Type.LIST_OF_BOOLEAN.equals(type)) {
            return true;
        }
        return false;
    }
}
