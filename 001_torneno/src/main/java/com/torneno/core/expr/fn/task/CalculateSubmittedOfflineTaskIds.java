/*
 * Exposes an expression function that takes no arguments and returns submitted offline task IDs by
 * delegating to an injected calculator, but only while a feature toggle is on. The toggle is
 * checked before the argument count, so with the toggle off every call fails with the unavailable
 * error, whatever its arguments.
 */
package com.torneno.core.expr.fn.task;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.features.FeatureToggleClient;

public class CalculateSubmittedOfflineTaskIds extends Function {
    /**
     * Id in the SYS domain, also used in the unavailable-error message.
     */
    public static final Id FN_ID = new Id(Domain.SYS, "calculateSubmittedOfflineTaskIds");
    private final FeatureToggleClient featureToggleClient;
    private final SubmittedOfflineTaskIdCalculator submittedOfflineTaskIdCalculator;

    public CalculateSubmittedOfflineTaskIds(FeatureToggleClient featureToggleClient, SubmittedOfflineTaskIdCalculator submittedOfflineTaskIdCalculator) {
        this.featureToggleClient = featureToggleClient;
        this.submittedOfflineTaskIdCalculator = submittedOfflineTaskIdCalculator;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // Same toggle key that SubmittedOfflineTaskIds holds as a constant, so one switch gates
        // both functions.
        if (!featureToggleClient.isFeatureEnabled("ae.mobile-first.get-pending-task-function.enabled")) {
            throw new ExpressionRuntimeException("The function " + FN_ID + " is unavailable.");
        }
        ParameterCountException.check(value, 0, 0);
        return submittedOfflineTaskIdCalculator.getIds(context);
    }

    /**
     * Strategy that builds the result from the evaluation context; eval returns its value
     * unchanged.
     */
    public interface SubmittedOfflineTaskIdCalculator {
        Value<Integer[]> getIds(AppianScriptContext context);
    }
}
