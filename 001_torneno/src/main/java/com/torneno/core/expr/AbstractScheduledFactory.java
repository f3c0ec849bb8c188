package com.torneno.core.expr;

import com.torneno.core.expr.portable.Value;

/**
 * Every variant throws UnsupportedOperationException by default. An implementation overrides only
 * the variants it supports, and callers must pick one of those.
 */
interface AbstractScheduledFactory {

  /**
   * Returns a new scheduled, based off of a schedulable tree. This shall
   * always result in a pass to the scheduler for its execution.
   *
   * @param listOfScheduledCallable Reference to the list of scheduled callable.
   * @param evalPath The environment variables with environment variables to run the evaluation.
   * @param context The context to run the evaluation.
   * @param tree The schedulable tree to be evaluated.
   * @param index The index of this instance.
   * @param metricsTrackingState Whether this object should track its metrics.
   * @return AbstractScheduled filled in
   */
  default AbstractScheduled getScheduled(ListOfScheduledCallable listOfScheduledCallable, EvalPath evalPath, AppianScriptContext context, Schedulable tree, int index,
      MetricsTrackingState metricsTrackingState) {
    // Tree-based variant. It receives the caller's list, and metrics are tracked only when
    // metricsTrackingState is ON.
    throw new UnsupportedOperationException();
  }

  /**
   * Returns a new scheduled, based off of a value or an algebraic operator
   * that could be logically/computationally built upon a value. This
   * shall always result in a pass to the scheduler for its execution.
   *
   * @param listOfScheduledCallable Reference to the list of scheduled callable.
   * @param evalPath The environment variables with environment variables to run the evaluation.
   * @param context The context to run the evaluation.
   * @param valueParameters The values to be supplied to the evaluation context.
   * @param operator The algebraic operator parameter.
   * @param index The index of this instance.
   * @return AbstractScheduled filled in
   */
  default AbstractScheduled getScheduled(ListOfScheduledCallable listOfScheduledCallable, EvalPath evalPath, AppianScriptContext context, Value[] valueParameters,
      Evaluable operator, int index) {
    // Value-and-operator variant. Unlike the tree variant it takes no metricsTrackingState.
    throw new UnsupportedOperationException();
  }

  /**
   * Returns a new foreground scheduled, based off of a schedulable tree.
   *
   * @param evalPath The environment variables with environment variables to run the evaluation.
   * @param context The context to run the evaluation.
   * @param tree The schedulable tree to be evaluated.
   * @param index The index of this instance.
   * @param metricsTrackingState Whether this object should track its metrics.
   * @return AbstractScheduled filled in
   */
  default AbstractScheduled getForegroundScheduled(EvalPath evalPath,
      AppianScriptContext context, Schedulable tree, int index, MetricsTrackingState metricsTrackingState) {
    // Foreground variants take no list argument; otherwise the parameters match the tree variant
    // above.
    throw new UnsupportedOperationException();
  }

  /**
   * Returns a new foreground scheduled, based off of a value or an algebraic operator
   * that could be logically/computationally built upon a value.
   *
   * @param evalPath The environment variables with environment variables to run the evaluation.
   * @param context The context to run the evaluation.
   * @param valueParameters The values to be supplied to the evaluation context.
   * @param operator The algebraic operator parameter.
   * @param index The index of this instance.
   * @return AbstractScheduled filled in
   */
  default AbstractScheduled getForegroundScheduled(EvalPath evalPath, AppianScriptContext context, Value[] valueParameters, Evaluable operator, int index) {
    // Foreground counterpart of the value-and-operator variant, again without a list or metrics
    // argument.
    throw new UnsupportedOperationException();
  }
}
