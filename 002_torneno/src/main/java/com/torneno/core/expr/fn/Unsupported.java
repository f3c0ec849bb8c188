/*
 * Represents a function the engine does not evaluate: the constructor records its name, and every
 * eval call throws FunctionException naming it, ignoring arguments and context.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

/**
 * Throws an exception, because the function in question is unsupported.
 */
public class Unsupported extends Function implements Constants {
    private String functionName;

    public Unsupported(String functionName) {
        this.functionName = functionName;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
            throws ScriptException {
        // With name foo the message reads Function 'foo' Not Supported; a null name prints as
        // null.
        throw new FunctionException("Function '" + functionName + "' Not Supported");
    }

}
