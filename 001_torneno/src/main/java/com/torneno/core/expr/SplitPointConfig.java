/*
 * Describes how a split point's subtrees run: an execution mode plus one flag per subtree saying
 * whether it may run in parallel. SERIAL and CHANGED are shared instances with empty flag arrays.
 * IO configs wrap the flags that Schedule computes. parallelCount counts the true flags, but only
 * for non-serial modes.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;

public final class SplitPointConfig {

  public static final SplitPointConfig SERIAL = new SplitPointConfig(new boolean[0], ExecutionMode.SERIAL);
  /**
   * CHANGED is not serial, yet its empty array gives it parallelCount 0, and isParallel treats
   * every index as out of range.
   */
  public static final SplitPointConfig CHANGED = new SplitPointConfig(new boolean[0], ExecutionMode.CHANGED);

  public enum ExecutionMode {
    IO,
    SERIAL,
    CHANGED
  }

  private final boolean[] parallelSupported;
  private final ExecutionMode executionMode;
  private final int parallelCount;

  static SplitPointConfig IO(boolean[] parallelSupported) {
    return new SplitPointConfig(parallelSupported, ExecutionMode.IO);
  }

  private SplitPointConfig(boolean[] parallelSupported, ExecutionMode executionMode) {
    this.parallelSupported = parallelSupported;
    this.executionMode = executionMode;
    int parallelCount = 0;
    if (!isSerial()) {
      for (boolean supportMode : parallelSupported) {
        parallelCount += (supportMode ? 1 : 0);
      }
    }
    this.parallelCount = parallelCount;
  }

  public boolean isParallel(int i) {
    if (isSerial()) {
      return false;
    }
    // An index past the flags is recorded as a mismatch metric and answered as not parallel
    // instead of throwing.
    if (i >= parallelSupported.length) {
      EvaluationEnvironment.getExpressionsMonitor()
        .getIllegalStatesMetricsObserver()
        .observe(IllegalStateMetric.SPLITPOINT_CONFIG_MISMATCH, "isParallel argument too large: " + i, this.toString());
      return false;
    }
    return parallelSupported[i];
  }
  
  public boolean isSerial() {
    return ExecutionMode.SERIAL == executionMode;
  }

  public ExecutionMode getExecutionMode() {
    return executionMode;
  }

  public int length() {
    return parallelSupported.length;
  }

  public int getParallelCount() {
    return parallelCount;
  }

  @Override
  public String toString() {
    // Shows mode and flag count only, for example "IO:3".
    return executionMode.name() + ":" + parallelSupported.length;
  }
}
