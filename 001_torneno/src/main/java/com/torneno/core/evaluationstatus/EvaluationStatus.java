package com.torneno.core.evaluationstatus;

import com.torneno.core.expr.AppianScriptContextTop;

/**
 * Interface for evaluation status tracking, including both wall clock and CPU time tracking.
 */
public interface EvaluationStatus extends EvaluationTimeoutStatus {
  String getEsId();

  /**
   * Start time in milliseconds. Snapshots subtract it from their own timestamp to get elapsed
   * time, so both must come from the same clock.
   */
  long getStartMillis();

  AppianScriptContextTop getContext();

  String getUsername();

  /**
   * @return worker thread ID or -1
   */
  long getThreadId();

  /**
   * @return start CPU time (or -1)
   */
  long getStartCpuTimeNanos();

  EvaluationType getEvaluationType();

  String getRecordViewStub();

  String getRecordInstanceId();

  String getProcessId();

  String getTaskId();

  String getObjectUuid();

  EvaluationIdentifier getEvaluationIdentifier();
}
