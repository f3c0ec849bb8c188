/*
 * Discards all expression logging: recordData does nothing and isLogRecorderSupported reports
 * false. Performance log rows go to a nested handler whose log method drops them.
 */
package com.torneno.environments.minimal;

import com.torneno.core.expr.portable.LogRecorder;
import com.torneno.core.expr.tree.performancelog.PerformanceLogFunctionHandler;
import com.torneno.core.expr.tree.performancelog.PerformanceLogRow;
import com.torneno.core.monitoring.ExpressionLoggingData;

public class MinimalLogRecorder implements LogRecorder {
  @Override
  public void recordData(ExpressionLoggingData dataD) {};

  @Override
  public boolean isLogRecorderSupported() {
    return false;
  }

  //Handler that discards all performance log rows.
  private static class MinimalPerformanceLogFunctionHandler implements PerformanceLogFunctionHandler {
    @Override
    public void log(PerformanceLogRow ignoredLogRow) {};
  }

  /**
   * One handler per recorder instance, returned on every call instead of a new one.
   */
  private final MinimalPerformanceLogFunctionHandler minimalPerformanceLogFunctionHandler = new MinimalPerformanceLogFunctionHandler();

  @Override
  public PerformanceLogFunctionHandler getPerformanceLogFunctionHandler() {
    return minimalPerformanceLogFunctionHandler;
  }
}
