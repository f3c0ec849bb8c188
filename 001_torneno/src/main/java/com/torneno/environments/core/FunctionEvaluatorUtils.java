package com.torneno.environments.core;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.tree.FunctionCall;

public final class FunctionEvaluatorUtils {

    private FunctionEvaluatorUtils() {

    }


    /**
     * <p>Returns an "unavailable function" message for the provided defaultId.</p>
     *
     * <p>If the defaultId's domain is not a reference, the message names the defaultId's key.
     * Otherwise the root unsupported function is looked up along the evaluation path; for a system function
     * its display name is used when the context can provide one.</p>
     *
     * @param evalPath the evaluation path used to find the root unsupported function.
     * @param defaultId the Id of the function that is not supported.
     * @param context the script context used to look up display names. It may be null.
     * @return a message to be used when the function is not available.
     */
    public static String getFunctionNotFoundErrorMessage(EvalPath evalPath, Id defaultId, AppianScriptContext context) {
        // Non-reference domains skip the evaluation path and quote the key of defaultId itself.
        if (!defaultId.getDomain().isReference()) {
            // Not a reference; return a "generic" not found error.
            return "The function '" + defaultId.getKey() + "' is unavailable.";
        }

        Id rootCauseFunctionId = FunctionCall.getRootUnsupportedFunctionId(evalPath, defaultId);

        // System functions are shown by Id string, unquoted, using the display name from rule
        // evolution metadata when one is found; with a null context or no match the root cause Id
        // is shown as is.
        if (Domain.SYS.equals(rootCauseFunctionId.getDomain())) {
            String ruleKey = context != null ? context.getExpressionEnvironment().getEvolutionMetadataProviders().getRuleEvolutionMetadataProvider()
                    .getDisplayNameByFoldedName(rootCauseFunctionId.getKey()) : null;
            String idDisplayName = ruleKey == null ? rootCauseFunctionId.toString() : new Id(Domain.SYS, ruleKey).toString();
            return "The function " + idDisplayName + " is unavailable.";
        } else {
            // Not a system function; return the root cause function's name.
            return "The function '" + rootCauseFunctionId.getKey() + "' is unavailable.";
        }
    }

}
