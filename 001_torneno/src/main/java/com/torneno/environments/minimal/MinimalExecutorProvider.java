/*
 * Runs every submitted task synchronously on the calling thread and returns an already completed
 * future holding its result. It reports no parallel support and zero remaining capacity and tasks
 * run, and it refuses to set any thread limit. Every submit overload funnels into the same
 * immediate path and ignores its mode, recorder and workload arguments.
 */
package com.torneno.environments.minimal;

import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.EvaluationThreadMetricsRecorder;
import com.torneno.core.expr.SplitPointConfig;
import com.torneno.core.expr.WorkLoadRequestType;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.environment.ExecutorProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class MinimalExecutorProvider implements ExecutorProvider {

  public boolean isParallelIOSupported() {
    return false;
  }

  public boolean isParallelCPUSupported() {
    return false;
  }

  public AutoCloseable setMaxThreadsIOForTestCode(int maxThreadsIO) {
    throw new UnsupportedOperationException("A MinimalExecutorProvider does not run with multiple threads");
  }

  public AutoCloseable setMaxThreadsCPUForTestCode(int maxThreadsCPU) {
    throw new UnsupportedOperationException("A MinimalExecutorProvider does not run with multiple threads");
  }

  public <V> Future<V> submit(SplitPointConfig.ExecutionMode executionMode, Callable<V> callable) throws ScriptException {
    return submitImmediate(callable);
  }

  public <V> Future<V> submitIO(Callable<V> callable) throws ScriptException {
    return submitImmediate(callable);
  }

  public <V> Future<V> submitCPU(Callable<V> callable) throws ScriptException {
    return submitImmediate(callable);
  }

  /**
   * The task runs before this returns. A ScriptException is rethrown as is, and any other checked
   * or runtime exception is wrapped in a RuntimeException. Failures therefore reach the caller at
   * submit time rather than from Future.get, and a null result becomes a future holding null.
   */
  public static <V> Future<V> submitImmediate(Callable<V> callable) throws ScriptException {
    try {
      return new PresentFuture<V>(callable.call());
    } catch (ScriptException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * A future that is done from construction. Cancellation always fails, and both get methods
   * return the stored value at once, ignoring any timeout and never throwing.
   */
  public static final class PresentFuture<T> implements Future<T> {
    private final T value;

    public PresentFuture(T value) {
      this.value = value;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      return false;
    }

    @Override
    public boolean isCancelled() {
      return false;
    }

    @Override
    public boolean isDone() {
      return true;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
      return value;
    }

    @Override
    public T get(long timeout, TimeUnit unit) 
        throws InterruptedException, ExecutionException, TimeoutException {
      return value;
    }
  }

  @Override
  public boolean isParallelSupported() {
    return false;
  }

  @Override
  public AutoCloseable setMaxThreadsForTestCode(int maxThreads) {
    throw new UnsupportedOperationException("A MinimalExecutorProvider does not run with multiple threads");
  }

  @Override
  public <V> Future<V> submit(Callable<V> callable, EvaluationThreadMetricsRecorder ptmr) throws ScriptException {
    return submitImmediate(callable);
  }

  @Override
  public <V> Future<V> submit(Callable<V> callable, EvaluationThreadMetricsRecorder ptmr,
      WorkLoadRequestType workLoadRequestType) throws ScriptException {
    return submitImmediate(callable);
  }

  @Override
  public int remainingCapacity() {
    // Reports no spare capacity. That is consistent with the lack of any thread pool here.
    return 0;
  }

  /**
   * Resolves the async variable at once, on the calling thread.
   */
  @Override
  public void enqueueAsyncVariable(Runnable r, AppianScriptContextTop context) {
    // The runnable runs to completion before this returns, and the context is not used.
    r.run();
  }

  @Override
  public Map newMap() {
    // A plain HashMap without synchronization; nothing here runs tasks on another thread.
    return new HashMap<>();
  }

  public int remainingCapacityForIO() {
    return 0;
  }

  public int remainingCapacityForCPU() {
    return 0;
  }

  @Override
  public long totalTasksRun() {
    // Task counts are not tracked, so every counter reports zero and the reset method has nothing
    // to clear.
    return 0;
  }

  public long totalTasksRunForIO() {
    return 0;
  }

  public long totalTasksRunForCPU() {
    return 0;
  }

  @Override
  public void resetTotalTasksRunForTests() {
  }
}
