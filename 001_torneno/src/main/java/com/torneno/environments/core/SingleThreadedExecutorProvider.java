package com.torneno.environments.core;

import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.EvaluationThreadMetricsRecorder;
import com.torneno.core.expr.WorkLoadRequestType;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.environment.ExecutorProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * An ExecutorProvider that executes everything immediately, one item at a time,
 * on the calling thread. Parallelism is not supported.
 */
public final class SingleThreadedExecutorProvider implements ExecutorProvider {

  @Override
  public boolean isParallelSupported() {
    return false;
  }

  /**
   * Always throws, since this provider never runs with multiple threads.
   *
   * @param maxThreadsForTestCode int.
   */
  @Override
  public AutoCloseable setMaxThreadsForTestCode(int maxThreadsForTestCode) {
    throw new UnsupportedOperationException("A MinimalExecutorProvider does not run with multiple threads");
  }

  /**
   * Both submit overloads ignore the metrics recorder and the workload type.
   */
  @Override
  public <V> Future<V> submit(final Callable<V> callable, final EvaluationThreadMetricsRecorder evaluationThreadMetricsRecorder)
      throws ScriptException {
    return submitImmediate(callable);
  }

  @Override
  public <V> Future<V> submit(Callable<V> callable, EvaluationThreadMetricsRecorder evaluationThreadMetricsRecorder, WorkLoadRequestType workLoadRequestType)
      throws ScriptException {
    return submitImmediate(callable);
  }

  /**
   * Runs the callable on the calling thread before returning, so the future is already complete. A
   * ScriptException propagates unchanged; any other exception, unchecked ones included, is wrapped
   * in a RuntimeException rather than reported through the future.
   */
  public static <V> Future<V> submitImmediate(Callable<V> callable) throws ScriptException {
    try {
      return new ImmediateFuture<V>(callable.call());
    } catch (ScriptException scriptException) {
      throw scriptException;
    } catch (Exception e) {
      // any other checked exception is wrapped so it need not be declared
      throw new RuntimeException(e);
    }
  }

  /**
   * Holds a value computed before construction, null included; get never blocks and never throws
   * ExecutionException.
   */
  public static final class ImmediateFuture<T> implements Future<T> {

    private final T value;

    public ImmediateFuture(T value) {
      this.value = value;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      return false; // Idempotently, invoking cancel on an ImmediateFuture returns false (the Future is not cancelled).
    }

    @Override
    public boolean isCancelled() {
      return false; // an ImmediateFuture is never cancelled
    }

    @Override
    public boolean isDone() {
      return true; // an ImmediateFuture is always done
    }

    /* API note: since the computation has nominally already run, also any TimeoutExceptions are never thrown. */

    @Override
    public T get() {
      return value;
    }

    @Override
    public T get(long timeout, TimeUnit unit) {
      return value;
    }

  }

  @Override
  public Map newMap() {
    // All work runs on the calling thread, so a plain HashMap is used.
    return new HashMap();
  }

  /**
   * This provider has no task queue.
   *
   * @return zero.
   */
  @Override
  public int remainingCapacity() {
    return 0;
  }

  @Override
  public long totalTasksRun() {
    // Nothing is queued or counted here, so this is always 0.
    return 0L;
  }

  @Override
  public void resetTotalTasksRunForTests() { /* no-op */ }

  @Override
  public void enqueueAsyncVariable(final Runnable runnable, final AppianScriptContextTop contextTop) {
    // Async variables are not supported; every call throws.
    throw new UnsupportedOperationException();
  }

}
