package com.torneno.core.expr.tree;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.UndeclaredExceptionFactory;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.environments.core.SingleThreadedExecutorProvider;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * A Future whose underlying Future can be supplied after the placeholder is created.
 *
 * Only the first value set is kept; threads waiting on the placeholder are released once a value is set
 * or the placeholder is canceled, and all of them then read the same underlying Future.
 */
public final class PlaceholderFuture<T> implements Future<T> {
  /**
   * Released once, by either the first successful setFutureValue or by cancel. After that every
   * get stops blocking.
   */
  private final CountDownLatch latch = new CountDownLatch(1);

  private final AtomicReference<Future<T>> futureValueReference = new AtomicReference<>();

  /**
   * This blocks only setValue. setFutureValue can still supply a Future after disallowSetValue()
   * is called.
   */
  private volatile boolean disallowSetValue = false;

  private final Id id;

  private final Consumer<Long> waitTimeObserver;

  private volatile Throwable pendingThrowable;

  /**
   * provide both the {@link Id} and an observer of the time spent waiting for the value of this object
   *
   * @param id the identifier representing the value that this placeholder will hold when it is available
   * @param waitTimeObserver called with the time, in milliseconds rounded down, spent waiting on the underlying
   *                         Future's value, also when that Future throws rather than returning a value
   */
  public PlaceholderFuture(Id id, final Consumer<Long> waitTimeObserver) {
    this.id = id;
    this.waitTimeObserver = waitTimeObserver;
  }

  /**
   * Set the value of the wrapped future
   * @param value the value
   * @return - whether we set the value or not
   */
  public boolean setValue(T value) {
    return !disallowSetValue //
        && setFutureValue(new SingleThreadedExecutorProvider.ImmediateFuture<>(value));
  }

  /**
   * Set the wrapped future
   * @param value the future
   * @return - whether we set the value or not.
   */
  public boolean setFutureValue(Future<T> value) {
    // Only the first Future is kept. Later calls return false and leave the stored Future
    // unchanged.
    if (!futureValueReference.compareAndSet(null, value)) {
      // A value was already set
      return false;
    }
    // Note that compareAndSet above happens-before this, so any places that observe this count down
    // also see the computed value.
    latch.countDown();
    return true;
  }

  /**
   * Throw an exception on gets
   * @param pendingThrowable the throwable to raise
   */
  public void cancel(Throwable pendingThrowable) {
    // The throwable is stored before the latch is released, so waiting threads see it when they
    // wake. Cancel wins over a value that was already set, because both get methods check it
    // first.
    this.pendingThrowable = pendingThrowable;
    // threads could be waiting for us to finish, release them
    latch.countDown();
  }


  /** Cancels with a generic exception through {@link #cancel(Throwable)}; always returns false */
  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    cancel(new RuntimeException("Canceled"));
    return false;
  }


  /** True once {@link #cancel(Throwable)} has been called */
  @Override
  public boolean isCancelled() {
    // Cancellation is marked only by a stored throwable.
    return pendingThrowable != null;
  }

  public void handlePendingException() {
    if(pendingThrowable != null) {
      throw UndeclaredExceptionFactory.throwPending(pendingThrowable);
    }
  }

  @Override
  public boolean isDone() {
    // Note that if latch is released, then both its memory and that of the futureValue reference that was set
    // strictly preceded it.
    return latch.getCount() == 0;
  }

  /**
   * blocking get on the wrapped future
   */
  @Override
  public T get() {
    try {
      latch.await();
    } catch (Throwable e) {
      throw UndeclaredExceptionFactory.throwPending(e);
    }
    // Must come before the Future is read. After a cancel with no value set, the reference is
    // null, and this call throws first.
    handlePendingException();

    Future<T> reference = futureValueReference.get();
    // Only the wait on the underlying Future is timed, not the wait on the latch. The finally
    // block reports it even when that Future fails.
    long before = System.nanoTime();
    try {
      return reference.get();
    } catch (InterruptedException e) {
      throw UndeclaredExceptionFactory.throwPending(e);
    } catch (ExecutionException e) {
      throw UndeclaredExceptionFactory.throwPending(e.getCause());
    } finally {
      // Report how long the wait for the value took
      long after = System.nanoTime();
      long duration = after - before;
      waitTimeObserver.accept(TimeUnit.NANOSECONDS.toMillis(duration));
    }
  }

  @Override
  public T get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
    // The timeout applies only to waiting for a Future to be supplied or for a cancel. A cancel
    // that has already happened is still raised in place of the timeout.
    boolean result = latch.await(timeout, unit);
    if(!result) {
      handlePendingException();
      throw new TimeoutException();
    }
    handlePendingException();

    Future<T> reference = futureValueReference.get();
    long before = System.nanoTime();
    try {
      // This inner get has no time limit.
      return reference.get();
    } catch (InterruptedException e) {
      throw UndeclaredExceptionFactory.throwPending(e);
    } catch (ExecutionException e) {
      throw UndeclaredExceptionFactory.throwPending(e.getCause());
    } finally {
      // Report how long the wait for the value took
      long after = System.nanoTime();
      long duration = after - before;
      waitTimeObserver.accept(TimeUnit.NANOSECONDS.toMillis(duration));
    }
  }

  private ReevaluationMetrics.Snapshot metricsSnapshot;

  public ReevaluationMetrics.Snapshot getMetricsSnapshot() {
    return metricsSnapshot;
  }

  public void setMetricsSnapshot(ReevaluationMetrics.Snapshot metricsSnapshot) {
    this.metricsSnapshot = metricsSnapshot;
  }

  @Override
  public String toString() {
    if(isDone()) {
      if (isCancelled()) {
        // Shows the stored throwable when canceled. Before release, the latch count is shown
        // instead.
        return "[" + id.toString() + " (canceled " + pendingThrowable.toString() + ")]";
      } else {
        return "[" + id.toString() + "]";
      }
    } else {
      return "[" + id.toString() + ":latch=" + latch.getCount()+"]";
    }
  }

  public void disallowSetValue() {
    this.disallowSetValue = true;
  }
}
