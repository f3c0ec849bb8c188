package com.torneno.core.expr.tree.performancelog;

/**
 * Receives the rows the performance log functions record.
 */
public interface PerformanceLogFunctionHandler {

  void log(PerformanceLogRow row);
}
