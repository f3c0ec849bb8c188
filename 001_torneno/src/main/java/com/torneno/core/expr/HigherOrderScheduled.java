package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;

import javax.annotation.Nonnull;

/**
 * Runs one iteration of a higher-order function as a scheduled unit by calling the evaluable with
 * that iteration's argument array on its own eval path and context. Metrics tracking is always on
 * and uses the evaluable's metrics name and kind. The nested factory builds list-bound units for
 * parallel runs and foreground units for serial runs.
 */
final class HigherOrderScheduled extends AbstractScheduled {

  public static final AbstractScheduledFactory FACTORY  = new HigherOrderScheduledFactory();
  @Nonnull private final Evaluable evaluable;
  @Nonnull private final Value[] valueParameters;

  private HigherOrderScheduled(EvalPath evalPath, AppianScriptContext context, Value[] valueParameters, Evaluable evaluable, int index) {
    this(FOREGROUND_SCHEDULED_EXECUTION, evalPath, context, valueParameters, evaluable, index);
  }

  private HigherOrderScheduled(ListOfScheduledCallable listOfScheduledCallable, EvalPath evalPath, AppianScriptContext context, Value[] valueParameters, Evaluable evaluable, int index) {

    // The evaluable is dereferenced in this super call, so a null evaluable fails here.
    // valueParameters is checked explicitly just after.
    super(listOfScheduledCallable, evalPath, context, index, MetricsTrackingState.ON, evaluable.getMetricsName());

    if (valueParameters == null) {
      throw new NullPointerException("Value[]");
    }

    this.evaluable = evaluable;
    this.valueParameters = valueParameters;
  }

  @Override
  protected Value evalResult() throws ScriptException {
    return evaluable.eval(evalPath, null, valueParameters, context);
  }

  @Override
  protected void startMetrics(ReevaluationMetrics metrics) {
    // Start and stop pass the same kind and keyword, so the snapshot taken on stop matches this
    // start.
    metrics.startWithinHigherOrder(evaluable.getMetricsKind(), keyword);
  }

  @Override
  protected ReevaluationMetrics.Snapshot stopMetrics(ReevaluationMetrics metrics) {
    return metrics.stopWithinHigherOrder(evaluable.getMetricsKind(), keyword);
  }

  @Override
  protected String parametersToString() {
    StringBuilder sb = new StringBuilder();
    sb.append("] [evaluable=")
      .append(evaluable);
    sb.append("] [valueParameters=[");
    final int length = valueParameters.length;
    int i = 0;
    for(Value v : valueParameters) {
      sb.append(v);
      // The comma goes between entries only. Two values v1 and v2 give "] [evaluable=E]
      // [valueParameters=[v1, v2]", and an empty array gives "] [evaluable=E]
      // [valueParameters=[]".
      if (i + 1 != length) sb.append(", ");
      i++;
    }
    sb.append("]");
    return sb.toString();
  }

  private static final class HigherOrderScheduledFactory implements AbstractScheduledFactory {

    @Override
    public AbstractScheduled getScheduled(ListOfScheduledCallable listOfScheduledCallable, EvalPath evalPath, AppianScriptContext context, Value[] valueParams, Evaluable evaluable, int position) {
      return new HigherOrderScheduled(listOfScheduledCallable, evalPath, context, valueParams, evaluable, position);
    }

    @Override
    public AbstractScheduled getForegroundScheduled(EvalPath evalPath, AppianScriptContext context, Value[] valueParams, Evaluable evaluable, int position) {
      return new HigherOrderScheduled(evalPath, context, valueParams, evaluable, position);
    }

  }

}
