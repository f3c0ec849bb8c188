package com.torneno.core.expr.portable.environment;

import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.EvaluationThreadMetricsRecorder;
import com.torneno.core.expr.WorkLoadRequestType;
import com.torneno.core.expr.exceptions.ScriptException;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Runs evaluation work submitted as callables or async variable resolutions, and counts tasks run.
 */
public interface ExecutorProvider {
  /**
   * The limit comes back as an AutoCloseable, so callers can scope it with try-with-resources.
   */
  AutoCloseable setMaxThreadsForTestCode(int maxThreads);
  int remainingCapacity();
  // Submits callable to executor
  <V> Future<V> submit(Callable<V> callable, EvaluationThreadMetricsRecorder ptmr) throws ScriptException;
  // Submits callable to executor with the given workload request type
  <V> Future<V> submit(Callable<V> callable, EvaluationThreadMetricsRecorder ptmr, WorkLoadRequestType workLoadRequestType) throws ScriptException;

  Map newMap();
  // Enqueue an async variable resolution
  void enqueueAsyncVariable(Runnable r, AppianScriptContextTop context);
  boolean isParallelSupported();

  long totalTasksRun();

  // Test only
  void resetTotalTasksRunForTests();
}
