/*
 * Implements the select function. The first argument is the data and each later argument is one
 * index. Those indices are turned into an index path by the tree-level Select helper, and
 * Data.select then reads that path with the session and the sys-rule flag.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.Data;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class Select extends PublicFunction {
    public static final String FN_NAME = "select";
    
    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 2);
        Value[] idx = new Value[value.length-1];
        System.arraycopy(value, 1, idx, 0, idx.length);
        try {
            return Data.select(value[0], com.torneno.core.expr.tree.Select.indicesFrom_indexFunction(idx), null, context.getSession(), evalPath.isInsideSysRule());
        } catch (InvalidTypeException e) {
            // Type failures from Data reach the caller as a FunctionException that keeps the
            // original cause.
            throw new FunctionException("Invalid type: " + e.getMessage(), e);
        }
    }
}
