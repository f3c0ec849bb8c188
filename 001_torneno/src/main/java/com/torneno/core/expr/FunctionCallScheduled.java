/*
 * Wraps one Schedulable expression tree as a scheduled unit whose result is that tree evaluated on
 * the stored eval path and context. The nested factory builds either an instance bound to a given
 * ListOfScheduledCallable or a foreground one. Metrics for each run are recorded as a parameter at
 * the unit's index.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;

import javax.annotation.Nonnull;

public final class FunctionCallScheduled extends AbstractScheduled {
  public static final AbstractScheduledFactory FACTORY = new FunctionCallScheduledFactory();

  @Nonnull private final Schedulable tree;

  private FunctionCallScheduled(EvalPath evalPath, AppianScriptContext context, Schedulable tree, int index, MetricsTrackingState metricsTrackingState) {
    // Foreground instances pass the shared FOREGROUND_SCHEDULED_EXECUTION constant in place of a
    // list, so both constructors end in the same checks and assignment.
    this(FOREGROUND_SCHEDULED_EXECUTION, evalPath, context, tree, index, metricsTrackingState);
  }

  private FunctionCallScheduled(ListOfScheduledCallable listOfScheduledCallable, EvalPath evalPath, AppianScriptContext context, Schedulable tree, int index, MetricsTrackingState metricsTrackingState) {
    // No metrics name is given here. The tree can only be checked after this call, because Java
    // requires the super call to come first.
    super(listOfScheduledCallable, evalPath, context, index, metricsTrackingState, null);
    // A null tree fails at construction with a NullPointerException naming "Tree", rather than
    // later when the unit is evaluated.
    if (tree == null) {
      throw new NullPointerException("Tree");
    }
    this.tree = tree;
  }

  @Override
  protected Value evalResult() throws ScriptException {
    return tree.eval(evalPath, context);
  }

  @Override
  protected void startMetrics(ReevaluationMetrics metrics) {
    // Start and stop pass the same index and keyword, so the snapshot taken on stop pairs with
    // this start.
    metrics.startParam(index, keyword);
  }

  @Override
  protected ReevaluationMetrics.Snapshot stopMetrics(ReevaluationMetrics metrics) {
    return metrics.stopParam(index, keyword);
  }

  @Override
  protected String parametersToString() {
    return "] [tree=" + tree;
  }

  private static final class FunctionCallScheduledFactory implements AbstractScheduledFactory {

    @Override
    public AbstractScheduled getScheduled(ListOfScheduledCallable listOfScheduledCallable, EvalPath evalPath, AppianScriptContext context, Schedulable schedulable, int position, MetricsTrackingState metricsTrackingState){
      return new FunctionCallScheduled(listOfScheduledCallable, evalPath, context, schedulable, position, metricsTrackingState);
    }

    @Override
    public AbstractScheduled getForegroundScheduled(EvalPath evalPath, AppianScriptContext context, Schedulable schedulable, int position, MetricsTrackingState metricsTrackingState) {
      return new FunctionCallScheduled(evalPath, context, schedulable, position, metricsTrackingState);
    }

  }

}
