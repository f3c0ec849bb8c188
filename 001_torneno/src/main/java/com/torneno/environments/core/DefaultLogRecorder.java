/*
 * A log recorder that keeps nothing. recordData discards its input, isLogRecorderSupported reports
 * false, and the performance log handler drops every row.
 */
package com.torneno.environments.core;

import com.torneno.core.expr.portable.LogRecorder;
import com.torneno.core.expr.tree.performancelog.PerformanceLogFunctionHandler;
import com.torneno.core.expr.tree.performancelog.PerformanceLogRow;
import com.torneno.core.monitoring.ExpressionLoggingData;

public class DefaultLogRecorder implements LogRecorder
{
  @Override
  public void recordData(ExpressionLoggingData expressionLoggingData)
  {
  }

  @Override
  public boolean isLogRecorderSupported()
  {
    // Always false, whatever has been passed to recordData.
    return false;
  }

  private static class MinimalPerformanceLogFunctionHandler implements PerformanceLogFunctionHandler
  {
    @Override
    public void log(PerformanceLogRow performanceLogRow)
    {
    }
  }

  /**
   * Created once per recorder, so getPerformanceLogFunctionHandler returns the same handler object
   * on every call.
   */
  private final MinimalPerformanceLogFunctionHandler minimalPerformanceLogFunctionHandler = new MinimalPerformanceLogFunctionHandler();

  @Override
  public PerformanceLogFunctionHandler getPerformanceLogFunctionHandler()
  {
    return minimalPerformanceLogFunctionHandler;
  }
}
