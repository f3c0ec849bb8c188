/*
 * Decides from the slow-log message sequence held in an EvaluationTimeoutStatus whether to report
 * an evaluation timeout to an IllegalStatesMetricsObserver, and whether this report is the first.
 */
package com.torneno.core.expr.monitoring;

import com.torneno.core.evaluationstatus.EvaluationTimeoutStatus;
import com.torneno.core.util.TemporalWrapper;

/**
 * Detects (and handles) evaluation timeouts.
 */
public class EvaluationTimeoutMonitor {

  final IllegalStatesMetricsObserver metricsObserver;
  final TemporalWrapper temporalWrapper;

  public EvaluationTimeoutMonitor(IllegalStatesMetricsObserver metricsObserver, TemporalWrapper temporalWrapper) {
    this.metricsObserver = metricsObserver;
    this.temporalWrapper = temporalWrapper;
  }

  /**
   * Logs the timeout of an evaluation once slow log messages have been emitted for it.
   */
  public void check(EvaluationTimeoutStatus evaluationTimeoutStatus, boolean isInteractiveEvaluation, String evaluationId,
      CallSiteInfo callSiteInfo) {

    int slowLogMsgCount = evaluationTimeoutStatus.getSlowLogMessageSequence();
    // A sequence of zero or less means no slow log message has been emitted yet, so nothing is
    // logged.
    if (slowLogMsgCount <= 0) {
      return;
    }

    // e.g. a sequence of 1 gives true and a sequence of 3 gives false, so each later report is
    // marked as a repeat.
    boolean firstObservation = (slowLogMsgCount == 1);

    metricsObserver.logEvaluationTimeout(evaluationTimeoutStatus, isInteractiveEvaluation, evaluationId,
        callSiteInfo, firstObservation);
  }
}
