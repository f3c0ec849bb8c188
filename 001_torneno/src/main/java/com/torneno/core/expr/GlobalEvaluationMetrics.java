package com.torneno.core.expr;

import com.torneno.core.expr.monitoring.CallSiteInfo;

/**
 * Metrics for an evaluation as a whole, regardless of how many "branches" that evaluation
 * eventually spins off. The memory and plugin call hooks do nothing here.
 */
public class GlobalEvaluationMetrics extends EvaluationMetrics {

  /**
   * Every hook in this class is empty. Memory increments and decrements therefore never need to
   * balance at this level.
   */
  @Override
  protected void onInitializePersistedBindingsMemoryWeight(long sum) {
    // NO OP
  }

  @Override
  protected void onIncrementPersistedBindingsMemoryWeight(long delta, CallSiteInfo callSiteInfo) {
    // NO OP
  }

  @Override
  protected void onDecrementPersistedBindingsMemoryWeight(long delta) {
    // NO OP
  }

  @Override
  protected void onIncrementTemporaryMemoryWeight(long delta, CallSiteInfo callSiteInfo) {
    // NO OP
  }

  @Override
  protected void onDecrementTemporaryMemoryWeight(long delta) {
    // NO OP
  }

  /**
   * Plugin call counts are ignored here as well.
   */
  @Override
  protected void onIncrementActivePluginCallCount() {
    // NO OP
  }

  @Override
  protected void onDecrementActivePluginCallCount() {
    // NO OP
  }
}
