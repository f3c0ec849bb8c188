/*
 * Exposes a script function that packs its six arguments' runtime values, in order, into a
 * ViewModelCreatorParameters and returns what the ParentViewModelDispatcher singleton builds from
 * them. That dispatcher's creator list holds the keyworded and positional creators.
 */
package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;

import com.torneno.core.expr.exceptions.ScriptException;

public class ParentViewModelDispatcherAppianInternal extends Function {

    public static final String FN_NAME = "designView_parentViewModelDispatcher_appian_internal";

    /*
     * @see com.torneno.core.expr.fn.Function#eval(com.torneno.core.expr.EvalPath,
     * com.torneno.core.data.Value[], com.torneno.core.expr.AppianScriptContext)
     */
    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // Requires exactly six arguments, so indexes 0 to 5 below exist.
        super.check(value, 6, 6);
        // Positions follow the constructor order, as in the navigator function: current parse
        // model, parent parse model, path, selected path, a boolean and a dictionary.
        ViewModelCreatorParameters parameters = new ViewModelCreatorParameters(value[0].getRuntimeValue(),
                value[1].getRuntimeValue(), value[2].getRuntimeValue(), value[3].getRuntimeValue(),
                value[4].getRuntimeValue(), value[5].getRuntimeValue());
        // The dispatcher's Value is returned as is, not turned into a JSON string.
        return ParentViewModelDispatcher.getInstance().dispatch(evalPath, context, parameters);
    }
}
