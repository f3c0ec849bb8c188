/*
 * Maps each kind of scheduled work to the EvaluationThreadMetricsRecorder methods for its
 * revert-to-serial count and its latency, so callers record metrics through the enum without
 * branching on kind.
 */
package com.torneno.core.expr;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Tracks the type of work the work scheduler is executing, and updates metrics respectively
 */
public enum WorkLoadRequestType {
  /**
   * Each constant binds one recorder method for reverting to serial and one for latency; ASYNC
   * uses the async counterparts.
   */
  PARALLEL(EvaluationThreadMetricsRecorder::recordParallelRevertToSerial, EvaluationThreadMetricsRecorder::recordParallelThreadLatencyMs),
  ASYNC(EvaluationThreadMetricsRecorder::recordAsyncThreadRevertToSerial, EvaluationThreadMetricsRecorder::recordAsyncLatency);

  private final Consumer<EvaluationThreadMetricsRecorder> recordThreadRevertToSerial;
  private final BiConsumer<EvaluationThreadMetricsRecorder, Long> recordThreadLatency;

  WorkLoadRequestType(Consumer<EvaluationThreadMetricsRecorder> recordThreadRevertToSerial,
      BiConsumer<EvaluationThreadMetricsRecorder, Long> recordThreadLatency) {
    this.recordThreadRevertToSerial = recordThreadRevertToSerial;
    this.recordThreadLatency = recordThreadLatency;
  }

  public void recordThreadRevertToSerial(EvaluationThreadMetricsRecorder threadMetricsRecorder) {
    recordThreadRevertToSerial.accept(threadMetricsRecorder);
  }

  public void recordThreadLatency(EvaluationThreadMetricsRecorder threadMetricsRecorder, long latency) {
    // The long latency is boxed to Long to fit the BiConsumer.
    recordThreadLatency.accept(threadMetricsRecorder, latency);
  }
}
