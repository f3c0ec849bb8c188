/*
 * Scheduled unit that evaluates one rule parameter tree against the stored EvalPath and context.
 * It records re-evaluation metrics for that parameter under its index and keyword. The factory
 * builds instances either for a given ListOfScheduledCallable or, in the foreground case, with
 * FOREGROUND_SCHEDULED_EXECUTION.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.monitoring.ReevaluationMetrics;

public final class RuleParamScheduled extends AbstractScheduled {
    public static final AbstractScheduledFactory FACTORY = new RuleParamScheduledFactory();

    private final Schedulable tree;

    private RuleParamScheduled(EvalPath evalPath, AppianScriptContext ctx, Schedulable tree, int index, MetricsTrackingState metricsTrackingState) {
        this(FOREGROUND_SCHEDULED_EXECUTION, evalPath, ctx, tree, index, metricsTrackingState);
    }

    private RuleParamScheduled(ListOfScheduledCallable listOfScheduledCallable, EvalPath evalPath, AppianScriptContext ctx, Schedulable tree, int index, MetricsTrackingState metricsTrackingState) {
        // The tree must be a Rule.SchedulableParameter, or this cast throws ClassCastException;
        // its metric key is handed to the base class.
        super(listOfScheduledCallable, evalPath, ctx, index, metricsTrackingState, ((Rule.SchedulableParameter) tree).getMetricKey());
        this.tree = tree;
    }

    @Override
    protected Value evalResult() throws ScriptException {
        // The result comes from evaluating the stored tree with the evalPath and context given at
        // construction.
        return tree.eval(evalPath, context);
    }

    @Override
    protected void startMetrics(ReevaluationMetrics metrics) {
        // Start and stop use the same index and keyword, so the two metric calls pair up for one
        // parameter.
        metrics.startParam(index, this.keyword);
    }

    @Override
    protected ReevaluationMetrics.Snapshot stopMetrics(ReevaluationMetrics metrics) {
        return metrics.stopParam(index, this.keyword);
    }

    @Override
    protected String parametersToString() {
        // The text begins with a closing bracket and opens a new bracketed section holding the
        // tree.
        return "] [tree=" + this.tree;
    }

    private static final class RuleParamScheduledFactory implements AbstractScheduledFactory {
        @Override
        public AbstractScheduled getScheduled(ListOfScheduledCallable listOfScheduledCallable,
                                              EvalPath evalPath,
                                              AppianScriptContext ctx,
                                              Schedulable tree,
                                              int index,
                                              MetricsTrackingState metricsTrackingState) {
            return new RuleParamScheduled(listOfScheduledCallable, evalPath, ctx, tree, index, metricsTrackingState);
        }

        @Override
        public AbstractScheduled getForegroundScheduled(EvalPath evalPath,
                                                        AppianScriptContext ctx,
                                                        Schedulable tree,
                                                        int index,
                                                        MetricsTrackingState metricsTrackingState) {
            // The foreground variant goes through the shorter constructor, which supplies
            // FOREGROUND_SCHEDULED_EXECUTION as the list.
            return new RuleParamScheduled(evalPath, ctx, tree, index, metricsTrackingState);
        }
    }
}
