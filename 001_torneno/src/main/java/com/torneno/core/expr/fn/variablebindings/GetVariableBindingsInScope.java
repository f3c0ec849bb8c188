/*
 * Gathers the LOCAL and FV bindings visible from the calling context and hands them to
 * ReturnVariableBindingsSignal.signal before returning the null value.
 * getVariableBindingsFromContext climbs from the context through its parents, and addBinding
 * records each name only once, so a name bound in an inner scope hides outer bindings of it. The
 * signalled map holds "bindings", name to dereferenced value per domain, and "autosuggest", a
 * per-domain list of name, typeId and multiple dictionaries in name order. An optional boolean
 * argument, true when omitted, decides whether the FV binding keyed paginginfo is included.
 */
package com.torneno.core.expr.fn.variablebindings;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ReturnVariableBindingsSignal;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.core.util.FluentImmutableDictionary;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * @InternalFunction
 *
 * internal function that returns a map of the variable bindings and their types in scope that can be used at a given context, along with the relevant sorted autosuggest dictionary
 */
public class GetVariableBindingsInScope extends PublicFunction {
    public static final Id FN_ID = new Id(Domain.SYS, "getVariableBindingsInScope_appian_internal");
    

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 0, 1);
        // With no argument this is true; with one, its boolean value decides, so passing false
        // drops the paginginfo FV binding.
        boolean allowFvPagingInfo = value.length == 0 || value[0].booleanValue();
        Value<ImmutableDictionary> variableBindings = getVariableBindingsFromContext(context, allowFvPagingInfo);
        ReturnVariableBindingsSignal.signal(variableBindings);
        return Type.NULL.nullValue();
    }

    private Value<ImmutableDictionary> getVariableBindingsFromContext(AppianScriptContext context, boolean allowFvPagingInfo) {
        // A single set keyed by Id.getName() serves both domains, and the first context to supply
        // a name wins.
        HashSet<String> uniqueVariableNames = new LinkedHashSet<>();
        // TreeMaps keep names in natural String order, which also fixes the order of the
        // autosuggest lists built from their values().
        TreeMap<String, Value> localVarsBindingsSortedMap = new TreeMap<>();
        TreeMap<String, Value> fvVarsBindingsSortedMap = new TreeMap<>();
        TreeMap<String, Dictionary> localVarsAutosuggestDictSortedMap = new TreeMap<>();
        TreeMap<String, Dictionary> fvVarsAutosuggestDictSortedMap = new TreeMap<>();

        /*
         * Add each local:binding and fv:binding from the current context up through its parents.
         *
         * Order matters. A variable found in a child scope shadows a variable of the same name
         * in its parents.
         */
        for(AppianScriptContext currentContext = context; currentContext != null; currentContext = currentContext.getAppianScriptParent()) {
            final Set<Map.Entry<Id, Value>> bindingsEntries = currentContext.getBindings().entrySet();
            for (Map.Entry<Id, Value> binding : bindingsEntries) {
                Id bindingKey = binding.getKey();
                Domain bindingDomain = bindingKey.getDomain();
                if(bindingDomain.equals(Domain.LOCAL)) {
                    addBinding(bindingKey, binding.getValue(), uniqueVariableNames, localVarsBindingsSortedMap, localVarsAutosuggestDictSortedMap);
                } else if(bindingDomain.equals(Domain.FV) && (allowFvPagingInfo || !bindingKey.getKey().equals("paginginfo"))) {
                    addBinding(bindingKey, binding.getValue(), uniqueVariableNames, fvVarsBindingsSortedMap, fvVarsAutosuggestDictSortedMap);
                }
            }
        }
        ImmutableDictionary bindingsDictionary = FluentImmutableDictionary.create()
                .put("local", Type.MAP.valueOf(ImmutableDictionary.of(localVarsBindingsSortedMap)))
                .put("fv", Type.MAP.valueOf(ImmutableDictionary.of(fvVarsBindingsSortedMap))).toImmutableDictionary();

        // A domain with no bindings produces an empty list here and an empty map in
        // bindingsDictionary.
        ImmutableDictionary autosuggestDictionary = FluentImmutableDictionary.create()
                .put("local", Type.LIST_OF_DICTIONARY.valueOf(localVarsAutosuggestDictSortedMap.values().toArray(new Dictionary[0])))
                .put("fv", Type.LIST_OF_DICTIONARY.valueOf(fvVarsAutosuggestDictSortedMap.values().toArray(new Dictionary[0]))).toImmutableDictionary();

        return Type.MAP.valueOf(FluentImmutableDictionary.create()
                .put("bindings", Type.MAP.valueOf(bindingsDictionary))
                .put("autosuggest", Type.MAP.valueOf(autosuggestDictionary)).toImmutableDictionary());
    }

    // Add a binding to the returned binding dictionary for the provided variable
    private void addBinding(Id bindingKey, Value bindingValue, HashSet<String> uniqueVariableNames, TreeMap<String, Value> variableBindingsSortedMap, TreeMap<String, Dictionary> autosuggestDictSortedMap) {
        // add returns false for a name already recorded from an inner context, so the outer
        // binding is skipped entirely.
        if(uniqueVariableNames.add(bindingKey.getName())) {
            // The typeId and multiple entries below are both taken from this dereferenced value.
            Value variableValue = bindingValue.getRuntimeValue().dereference();
            // Maps are keyed by getOriginalKey, while deduplication above uses getName.
            String variableName = bindingKey.getOriginalKey();
            variableBindingsSortedMap.put(variableName, variableValue);

            Dictionary autoSuggestDictionary = FluentDictionary.create()
                    .put("name", Type.STRING.valueOf(variableName))
                    .put("typeId", Type.INTEGER.valueOf(Integer.valueOf(variableValue.getType().getTypeId().intValue())))
                    .put("multiple", variableValue.getType().isListType() ? Value.TRUE : Value.FALSE).toDictionary();
            autosuggestDictSortedMap.put(variableName, autoSuggestDictionary);
        }
    }
}
