package com.torneno.core.expr;

/**
 * To be used for capturing function call product metrics that we will use to identify usage trends and
 * identify function call usage trends.
 */
public interface FunctionCallProductMetricService {
  boolean shouldCaptureProductMetrics();
  /**
   * Counts one call of functionName together with the parameter keys it was called with.
   */
  void countFunctionCall(String functionName, boolean isSystemOnlyFunction, boolean isInSysScope, CalledParameters calledParameters);
}
