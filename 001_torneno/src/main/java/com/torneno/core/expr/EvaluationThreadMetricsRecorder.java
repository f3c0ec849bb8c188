/*
 * Receives measurements from parallel and asynchronous evaluation: thread counts with their call
 * site, millisecond durations for futures, parent waits and thread latency, async latency, and
 * counts of work, waits, async threads and fallbacks to serial or synchronous running.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.monitoring.CallSiteInfo;

public interface EvaluationThreadMetricsRecorder
{

  void recordParallelThreads(int numThreads, CallSiteInfo callSiteInfo);

  void recordParallelFutureEvaluationMs(long parallelEvalMs);

  void recordParentWaitMs(long parentWaitMs);

  void recordParallelThreadLatencyMs(long threadLatencyMs);

  void recordParallelRevertToSerial();

  void recordParallelWorkInstance();

  void recordParallelWaitInstance();

  void recordAsyncThreadRevertToSerial();

  void recordAsyncThread();

  void recordAsyncLatency(long asyncLatency);

  void recordAsyncRevertToSyncDueToCacheException();

}
