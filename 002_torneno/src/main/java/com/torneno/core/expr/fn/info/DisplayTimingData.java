package com.torneno.core.expr.fn.info;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.InvalidVariableException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 *
 * ??? DisplayTimingData - returns the timing data stored in the context.
 */

public class DisplayTimingData extends Function {

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        try {
            // Arguments are ignored. The attribute is returned as stored, and a missing one yields
            // an empty dictionary.
            return((Value) context.getAttribute("timingdatamap"));

        }
        catch (InvalidVariableException e) {
            // Return an empty dictionary if we can't find
            // timing data
            return(Type.DICTIONARY.valueOf(new Dictionary(new String[0], new Object[0])));
        }
    }
}
