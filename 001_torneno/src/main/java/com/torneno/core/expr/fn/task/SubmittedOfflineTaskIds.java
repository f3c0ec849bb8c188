/*
 * Expression function that takes no arguments, is gated by a feature toggle, and reads the
 * offline-submitted task IDs from an attribute on the top-level evaluation context. When the
 * attribute is present, it records a dependency on that attribute in the eval path and returns the
 * stored value. When the attribute is absent, it returns an empty integer list rather than null,
 * so callers get a list either way.
 */
package com.torneno.core.expr.fn.task;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.features.FeatureToggleClient;

import java.util.Set;

/**
 * Returns a list of task IDs that have been submitted in offline mode via this offline form.
 */

public class SubmittedOfflineTaskIds extends PublicFunction {
    public static final Id FN_ID = new Id(Domain.SYS, "submittedOfflineTaskIds");
    /**
     * Toggle key checked on every eval; when it is off the function throws before the argument
     * count is checked.
     */
    public static final String IS_GET_SUBMITTED_OFFLINE_TASK_IDS_FUNCTION_ENABLED = "ae.mobile-first.get-pending-task-function.enabled";
    /**
     * Attribute key in the FLOW domain under which the top-level context holds the IDs.
     */
    public static final Id FLOW_SUBMITTED_OFFLINE_TASK_IDS = new Id(Domain.FLOW, "submittedOfflineTaskIds");

    private final FeatureToggleClient featureToggleClient;

    public SubmittedOfflineTaskIds(FeatureToggleClient featureToggleClient) {
        this.featureToggleClient = featureToggleClient;
    }

    @Override
    public Value<Integer[]> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        if (!featureToggleClient.isFeatureEnabled(IS_GET_SUBMITTED_OFFLINE_TASK_IDS_FUNCTION_ENABLED)) {
            throw new ExpressionRuntimeException("The function " + FN_ID + " is unavailable.");
        }
        ParameterCountException.check(value, 0, 0);

        AppianScriptContextTop appianTopParent = context.getAppianTopParent();

        if (appianTopParent.hasAttribute(FLOW_SUBMITTED_OFFLINE_TASK_IDS)) {
            // Recorded only on the present branch, so an empty result carries no dependency on the
            // attribute.
            evalPath.propagateDiscoveryOfNewDependency(FLOW_SUBMITTED_OFFLINE_TASK_IDS);
            return appianTopParent.getAttribute(FLOW_SUBMITTED_OFFLINE_TASK_IDS);
        } else {
            //return empty list
            return Type.LIST_OF_INTEGER.valueOf(new Integer[0]);
        }
    }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }
}
