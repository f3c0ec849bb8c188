/*
 * Shared base for spy-style substituting functions, adding the step that seeds recorded call data.
 * initializeFunctionCallData stores one map in the top parent's bindings under
 * FUNCTION_CALL_DATA_ID. That map is keyed by each substituted id's name, and every entry starts
 * at zero calls and an empty parameter list. Subclasses call it before evaluating the spied
 * expression, so the spying replacements have an entry to update.
 */
package com.torneno.core.expr.tree.substitutingfunctions;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SpyConstants;
import com.torneno.core.expr.SubstitutionConfig;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Args;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class SpySubstitutingFunction extends SubstitutingFunction
{
    private static final Logger LOG = LoggerFactory.getLogger(EvalWithSpies.class);

    SpySubstitutingFunction(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText src, Id id, Args args) {
        super(lexicalEvalPath, lexicalContext, src, id, args);
    }

    SpySubstitutingFunction(SubstitutingFunction other, Type castType) {
        super(other, castType);
    }

    protected SpySubstitutingFunction(SpySubstitutingFunction other, Tree[] children) {
        super(other, children);
    }

    void initializeFunctionCallData(SubstitutionConfig[] substitutionConfigs, AppianScriptContext context)
    {
        AppianBindings parentBindings = context.getAppianTopParent().getBindings();
        //lock on the bindings so the call data is only initialized once
        synchronized (parentBindings) {
            if (!parentBindings.containsKey(SpyConstants.FUNCTION_CALL_DATA_ID)) {
                // A single immutable empty entry is built once and shared by every id.
                Map<String, Value> emptyResult = new HashMap<>();
                emptyResult.put("numCalls", Type.INTEGER.valueOf(0));
                emptyResult.put("parameters", Type.LIST_OF_VARIANT.valueOf(new Variant[0]));
                Value emptyData = Type.MAP.valueOf(ImmutableDictionary.of(emptyResult));
                // The merge function keeps one empty entry when two configs' ids share a name;
                // without it, toMap would throw an IllegalStateException.
                Map<String, Value> initialFunctionCallData = Arrays.stream(substitutionConfigs)
                        .map(SubstitutionConfig::getId).collect(Collectors.toMap(Id::getName,
                                id -> emptyData, (existingValue, duplicateValue) -> emptyData));

                // If a binding is already present, nothing is stored, and ids in these configs
                // that are missing from the old map get no entry.
                parentBindings.putIfAbsent(SpyConstants.FUNCTION_CALL_DATA_ID,
                        Type.MAP.valueOf(ImmutableDictionary.of(initialFunctionCallData)));
            } else {
                //existing call data is left untouched
                LOG.warn("Unable to initialize {} as it was already present in the bindings", SpyConstants.FUNCTION_CALL_DATA_ID.getName());
            }
        }
    }
}
