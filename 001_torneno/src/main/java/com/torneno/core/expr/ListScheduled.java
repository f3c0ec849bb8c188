/*
 * Evaluates one schedulable tree as a single unit of scheduled work, either as a member of a
 * ListOfScheduledCallable batch or in the foreground. Instances are made only through FACTORY,
 * because both constructors are private. The class overrides the AbstractScheduled hooks:
 * evalResult evaluates the tree against the inherited evalPath and context, and the two metrics
 * hooks start and stop the BODY kind on the given ReevaluationMetrics.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;

import javax.annotation.Nonnull;

public final class ListScheduled extends AbstractScheduled {
    @Nonnull
    private final Schedulable tree;

    /**
     * Shared stateless factory. getScheduled ties the new instance to the batch it is given, while
     * getForegroundScheduled builds one with no batch.
     */
    public static final AbstractScheduledFactory FACTORY = new ListScheduledFactory();
    private static final class ListScheduledFactory implements AbstractScheduledFactory {
        @Override
        public AbstractScheduled getScheduled(final ListOfScheduledCallable listOfScheduledCallable, final EvalPath evalPath, final AppianScriptContext context, final Schedulable tree, final int index, MetricsTrackingState metricsTrackingState) {
            return new ListScheduled(listOfScheduledCallable, evalPath, context, tree, index, metricsTrackingState);
        }
        @Override
        public AbstractScheduled getForegroundScheduled(final EvalPath evalPath, final AppianScriptContext context, final Schedulable tree, final int index, MetricsTrackingState metricsTrackingState) {
            return new ListScheduled(evalPath, context, tree, index, metricsTrackingState);
        }
    }

    /**
     * The foreground variant reuses the batch constructor by passing the
     * FOREGROUND_SCHEDULED_EXECUTION marker where a ListOfScheduledCallable would go.
     */
    private ListScheduled(final EvalPath evalPath, final AppianScriptContext context, final Schedulable tree, final int index, MetricsTrackingState metricsTrackingState) {
        this(AbstractScheduled.FOREGROUND_SCHEDULED_EXECUTION, evalPath, context, tree, index, metricsTrackingState);
    }

    private ListScheduled(final ListOfScheduledCallable listOfScheduledCallable, final EvalPath evalPath, final AppianScriptContext context, final Schedulable tree, final int index, MetricsTrackingState metricsTrackingState) {
        // The base constructor runs before the tree check, so a null tree fails only after the
        // superclass has been set up; the last argument is passed as null.
        super(listOfScheduledCallable, evalPath, context, index, metricsTrackingState, null);

        // Rejecting a null tree here means evalResult can dereference tree without a check.
        if (tree == null) {
            throw new NullPointerException("Tree");
        }
        this.tree = tree;
    }

    @Override
    protected Value evalResult()
            throws ScriptException {
        // The result comes straight from the tree, using the path and context that were stored
        // when this was constructed.
        return this.tree.eval(this.evalPath, this.context);
    }

    @Override
    protected void startMetrics(ReevaluationMetrics metrics) {
        metrics.start(ReevaluationMetrics.Kind.BODY);
    }

    @Override
    protected ReevaluationMetrics.Snapshot stopMetrics(ReevaluationMetrics metrics) {
        return metrics.stop(ReevaluationMetrics.Kind.BODY);
    }

    @Override
    protected String parametersToString() {
        // The text starts with "] [" and then the tree's own string, so it reads as a continuation
        // inside a bracketed description.
        return "] [tree=" + tree;
    }
}
