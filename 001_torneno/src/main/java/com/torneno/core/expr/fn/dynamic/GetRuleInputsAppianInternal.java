package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.bind.RuleBindings;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
* A function that retrieves all rule inputs from the current bindings stack until the nearest RuleBindings.
* If the function is called outside of a RuleBindings context, an empty dictionary is returned.
*/
public class GetRuleInputsAppianInternal extends PublicFunction {

    public static final String FN_NAME = "getruleinputs_appian_internal";

    /**
     * The function should be hidden from traces as it is considered an internal function
     */
    @Override
    public boolean hideFromTrace() { return true; }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
       // Takes no arguments.
       ParameterCountException.check(value, 0, 0);

       // Only the nearest rule's bindings are used; outer rules are never visited.
       RuleBindings bindings = findActiveRuleBindings(context);
       if (bindings == null) {
            // Outside any rule, an empty dictionary is returned rather than null or an error.
            return Dictionary.empty();
        }

       java.util.Map<String, Value> inputNameToValueMap = bindings.asInputNameToValueMap();
       // Names and values come from views of the same unmodified map, which iterate in the same
       // order, so name i pairs with value i.
       return Type.DICTIONARY.valueOf(new Dictionary(inputNameToValueMap.keySet().toArray(new String[0]),
                                                            inputNameToValueMap.values().toArray(new Value[0])));
    }

    /**
     * Find the nearest ancestor context that represents a running rule 
     * @param context Starting context to search
     * @return The detected system context, or null
     */
    public static RuleBindings findActiveRuleBindings(AppianScriptContext context) {
        // Returns null when no context in the chain has RuleBindings, including when context is
        // null.
        while (context != null) {
            AppianBindings bindings = context.getBindings();

            if (bindings instanceof RuleBindings) {
                return (RuleBindings) bindings;
            }

            context = context.getAppianScriptParent();
        }

        return null;
    }
}
