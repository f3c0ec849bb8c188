/*
 * Given a deferred parse tree, collects the LOCAL and RI bindings visible from the tree's own
 * lexical context and returns them as a dictionary keyed by domain name, each value an immutable
 * map from key to bound value. getAllBindings walks that context and its parents, keeping the
 * first value seen for each Id, then convertBindingsToMap groups the result by domain before eval
 * wraps each group. A null argument yields an empty dictionary, and any type other than a parse
 * tree is rejected.
 */
package com.torneno.core.expr.fn.variablebindings;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GetAvailableBindingsFromDeferredInput extends Function {
    public static final String FN_NAME = "getAvailableBindingsFromDeferredInput";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 1, 1);

        Value treeValue = value[0];
        if (treeValue.isNull()) {
            return Dictionary.empty();
        }
        Type type = treeValue.getType();
        if (!Type.PARSE_TREE.equals(type)) {
            throw new InvalidTypeException("Invalid Type: Expected Tree but received: " + type);
        }

        Tree evalTree = (Tree) treeValue.getValue();
        // Bindings are read from the context captured with the tree, not from the context passed
        // to eval.
        AppianScriptContext lexicalContext = evalTree.getLexicalContext();
        AppianBindings availableBindings = getAllBindings(lexicalContext);

        Map<String, Map<String, Value>> bindingsMap = convertBindingsToMap(availableBindings);
        Map<String, Value> finalMap = new HashMap<>();
        for (Map.Entry<String, Map<String, Value>> entry : bindingsMap.entrySet()) {
            finalMap.put(entry.getKey(), Type.MAP.valueOf(ImmutableDictionary.of(entry.getValue())));
        }

        // The result dictionary is also built against the tree's lexical context.
        return Type.DICTIONARY.valueOf(Dictionary.of(finalMap, lexicalContext));
    }

    private AppianBindings getAllBindings(AppianScriptContext context) {
        AppianBindings bindings = new AppianBindings();
        AppianScriptContext currentContext = context;
        // do-while reads the starting context first, then climbs parents until
        // getAppianScriptParent returns null.
        do {
            AppianBindings currentBindings = currentContext.getBindings();
            Set<Map.Entry<Id, Value>> entries;
            try {
                entries = currentBindings.entrySet();
            } catch (ExpressionRuntimeException e) {
                // A failure in any one context's bindings aborts the whole walk, rethrown with a
                // "Could not get bindings" message and the cause.
                throw new ExpressionRuntimeException(new Object[]{"Could not get bindings", e});
            }
            for (Map.Entry<Id, Value> entry : entries) {
                Id key = entry.getKey();
                if (!key.isDomain(Domain.LOCAL) && !key.isDomain(Domain.RI)) {
                    continue;
                }
                // putIfAbsent makes inner scopes win: LOCAL x bound to 1 in the tree's context and
                // to 2 in its parent gives x = 1.
                bindings.putIfAbsent(key, entry.getValue());
            }
            currentContext = currentContext.getAppianScriptParent();
        } while (currentContext != null);

        return bindings;
    }

    private Map<String, Map<String, Value>> convertBindingsToMap(AppianBindings bindings) {
        Map<String, Map<String, Value>> bindingsMap = new HashMap<>();
        Set<Map.Entry<Id, Value>> allBindings = bindings.entrySet();
        for (Map.Entry<Id, Value> entry : allBindings) {
            Id id = entry.getKey();
            String domain = id.getDomain().getDomainName();
            String keyword = id.getKey();
            Value entryValue = entry.getValue();

            // An inner map is created only for a domain that has at least one binding, so an
            // absent domain has no key in the result.
            Map<String, Value> map = bindingsMap.computeIfAbsent(domain, key -> new HashMap<>());
            map.put(keyword, entryValue);
        }

        return bindingsMap;
    }
}
