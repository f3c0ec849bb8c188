package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.bind.RuleBindings;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* A function that retrieves all bindings from the current bindings stack until the nearest RuleBindings and its ancestors.
* 
* For this function to retrieve parent rule's variables, it is required that the function is placed at the top-level of a rule expression when invoked. Otherwise, 
* loss of information is expected.
*/
public class GetParentRuleVariables extends Function {

    public static final Id FN_ID = new Id(Domain.SYS, "getparentrulevariables");
    private static final Logger LOG = LoggerFactory.getLogger(GetParentRuleVariables.class);
    /**
     * Bindings from the root context are kept only when their domain is in this set; every context
     * below the root contributes all of its bindings.
     */
    private static final Set visibleDomains = new HashSet(Arrays.asList(Domain.RI, Domain.FV, Domain.RECORD_FIELD, Domain.PV, Domain.AC, Domain.RECORD_PROPERTY));

    /**
     * The function should be hidden from traces as it is considered an internal function
     */
    @Override
    public boolean hideFromTrace() {
        return true;
    }

    @Override
    public Value eval(final EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        ParameterCountException.check(value, 0, 0);

        try {
            AppianScriptContext systemRuleContext = findRuleContext(context);
            // Starts from the rule context's parent, so collection covers the calling scopes up to
            // and including the next enclosing rule.
            final Set<java.util.Map.Entry<Id, Value>> bindingsEntries = collectBindingsToNextRuleContext(systemRuleContext.getAppianScriptParent());

            // The collector returns null only when the rule context has no parent; the result is
            // then an empty map.
            if (bindingsEntries != null) {
                List<String> keys = new ArrayList<String>();
                List<Value> values = new ArrayList<Value>();
                // Entries come from a HashSet, so the key order of the returned map is not fixed.
                for (java.util.Map.Entry<Id, Value> entry : bindingsEntries) {
                    keys.add(entry.getKey().getOriginalKey(Domain.FLOW));
                    // Each value is taken in runtime form and dereferenced before it is stored in
                    // the map.
                    values.add(entry.getValue().getRuntimeValue().dereference());
                }
                return Type.MAP.valueOf(new ImmutableDictionary(keys.toArray(new String[0]), values.toArray(new Value[0])));
            } else {
              return Type.MAP.valueOf(new ImmutableDictionary(new String[0], new Value[0]));
            }
        } catch(Exception e) {
            // Any exception, including having no enclosing rule context at all, is logged here and
            // the function returns null instead of throwing.
            LOG.error("Unexpected error getting parent rule's variables", e);
        }
        return null;
    }

    /**
     * Find the nearest ancestor context that represents a running rule 
     * @param context Starting context to search
     * @return The detected system context, or null
     */
    private AppianScriptContext findRuleContext(AppianScriptContext context) {
        // The given context is checked first, so it is itself returned when its bindings are
        // RuleBindings.
        while (context != null) {
            AppianBindings bindings = context.getBindings();

            if (bindings instanceof RuleBindings) {
                return context;
            }

            context = context.getAppianScriptParent();
        }

        return null;
    }

    /**
     * Collect bindings until the next rule context in the context parent chain
     *
     * @param context Context to start searching for bindings
     */
    private Set<java.util.Map.Entry<Id, Value>> collectBindingsToNextRuleContext(AppianScriptContext context) {
        // Entries equal in both key and value that are seen in two scopes are kept once.
        final Set<java.util.Map.Entry<Id, Value>> allBindings = new HashSet<java.util.Map.Entry<Id, Value>>();

        while (context != null) {
            AppianBindings bindings = context.getBindings();
            // At the root context only bindings from the visible domains are kept
            if (context.getAppianScriptParent() == null) {
                final Set<java.util.Map.Entry<Id, Value>> bindingsEntries = bindings.entrySet();
                
                for(java.util.Map.Entry<Id, Value> binding: bindingsEntries) {
                   if (visibleDomains.contains(binding.getKey().getDomain()))
                     allBindings.add(binding);
                }
                return allBindings;
            }

            allBindings.addAll(bindings.entrySet());
            // Stops after adding the first RuleBindings, so that rule's bindings are included but
            // nothing above it.
            if (bindings instanceof RuleBindings) return allBindings;
            context = context.getAppianScriptParent();
        }

        // Reached only when called with a null context.
        return null;
    }
}
