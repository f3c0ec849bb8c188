package com.torneno.core.expr.portable;

import com.torneno.core.expr.tree.performancelog.PerformanceLogFunctionHandler;
import com.torneno.core.monitoring.ExpressionLoggingData;

/**
 * Records expression logging data for the environment the engine runs in.
 */
public interface LogRecorder {

  void recordData(ExpressionLoggingData expressionLoggingData);

  /**
   * @return false when recordData keeps nothing, so callers can skip gathering the data
   */
  boolean isLogRecorderSupported();

  PerformanceLogFunctionHandler getPerformanceLogFunctionHandler();
}
