package com.torneno.core.util;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs work on a thread of its executor and waits for it at most a given time. Closing the runner
 * stops the executor's threads.
 */
public class ThreadedRunner implements AutoCloseable {

  private final ExecutorService executor;

  public ThreadedRunner(ExecutorService executor) {
    this.executor = executor;
  }

  /**
   * The work's result. Work still running after the timeout is cancelled and TimeoutException
   * thrown; an exception thrown by the work is thrown again as it is.
   */
  public <T> T run(Duration timeout, Callable<T> work) throws Exception {
    Future<T> future = executor.submit(work);
    try {
      return future.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
    } catch (TimeoutException e) {
      future.cancel(true);
      throw e;
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof Exception) {
        throw (Exception) cause;
      }
      throw e;
    }
  }

  @Override
  public void close() {
    executor.shutdownNow();
  }
}
