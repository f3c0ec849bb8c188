/*
 * Returns the timing data stored under the context attribute timingdatamap and ignores all
 * arguments.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.InvalidVariableException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;

public class DisplayTimingData extends PublicFunction {

    public static final String FN_NAME = "displaytimingdata_appian_internal";

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        try {
            // The attribute is cast to Value; when the lookup throws InvalidVariableException, an
            // empty dictionary is returned instead.
            return (Value) context.getAttribute("timingdatamap");
        } catch (InvalidVariableException e) {
            return Dictionary.empty();
        }
    }

}
