/*
 * Declares callbacks for recording parallel evaluation metrics: thread counts per call site,
 * durations in milliseconds, and counts of reverts to serial, work instances and wait instances.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.monitoring.CallSiteInfo;

public interface ParallelThreadMetricsRecorder {
  void recordParallelThreads(int totalThreadCount, CallSiteInfo callSiteInfo);
  void recordParallelFutureEvaluationMs(long parallelFuturesMs);
  void recordParentWaitMs(long parentWaitMs);
  void recordParallelThreadLatencyMs(long parallelThreadLatencyMs);
  void recordParallelRevertToSerial();
  void recordParallelWorkInstance();
  void recordParallelWaitInstance();
}
