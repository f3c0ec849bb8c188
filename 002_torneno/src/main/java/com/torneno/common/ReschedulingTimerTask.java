package com.torneno.common;

import com.google.common.base.Preconditions;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Abstract base class for timer tasks that only schedule the next instance upon the completion of the current
 * execution. This implementation also enables subclasses to provide their own scheduling logic for when to
 * run/activate.
 * <p/>
 * This class tracks the number of consecutive errors encountered during execution and uses it to throttle error
 * logging.
 */
public abstract class ReschedulingTimerTask extends TimerTask {

  private static final Logger LOG = Logger.getLogger(ReschedulingTimerTask.class);

  /**
   * Consecutive errors 1 to 4 are logged at WARN. From the fifth on they are throttled in run().
   */
  static final int MAX_NUM_CONSECUTIVE_ERRORS_LOGGED_TO_WARN = 4;
  /** The number of errors to skip before logging the next error. */
  static final int NUM_ERRORS_TO_SKIP_LOGGING = 9;

  protected static final long DEFAULT_LOG_EXECUTION_TIME_AT_INFO_THRESHOLD_MS = 100L;

  private static final String THREAD_NAME_BASE = "Appian ReschedulingTimerTask - ";
  /**
   * Starts at -1 so the first thread name suffix is 0. It is shared by all subclasses.
   */
  private static AtomicInteger counter = new AtomicInteger(-1);  

  private final Timer timer;
  /**
   * The copy constructor passes this on to each reinstantiated task, so consecutive errors are
   * counted across activations.
   */
  private int numConsecutiveErrors;

  /**
   * Creates an instance of this timer task implementation, which should be reinstantiated and resubmitted for the next
   * execution when the current one is completed.
   *
   * @param timer The timer with which to schedule the next activation.
   */
  protected ReschedulingTimerTask(final Timer timer) {
    this.timer = Preconditions.checkNotNull(timer, "timer");
    this.numConsecutiveErrors = 0;
  }

  /**
   * Creates an instance of this timer task implementation, which should be reinstantiated and resubmitted for the next
   * execution when the current one is completed.
   *
   * @param rhs The {@link ReschedulingTimerTask} to copy.
   */
  protected ReschedulingTimerTask(final ReschedulingTimerTask rhs) {
    // Copying the error count keeps the throttling sequence going across copies. A fresh TimerTask
    // is needed because java.util.Timer will not schedule the same task twice.
    this.timer = rhs.timer;
    this.numConsecutiveErrors = rhs.numConsecutiveErrors;
  }

  /**
   * Gets the {@link Logger} to be used.
   *
   * @return The {@link Logger} to be used.
   */
  protected abstract Logger getLogger();

  /**
   * Gets the name of the timer task. This is used mainly for logging purposes.
   *
   * @return The name of the timer task.
   */
  protected abstract String getTimerTaskName();

  /**
   * Returns whether this execution iteration of the managed logic should be skipped or not. This is useful, for
   * example, if the engine is not up and running, external services are down, or some other inhibitor is being detected
   * and needs the periodic task to be postponed.
   * <p/>
   * Note: this method must not catch its own exceptions and must let them propagate.
   *
   * @return True if this execution iteration should be skipped; false otherwise.
   */
  protected abstract boolean skipExecution();

  /**
   * Gets the delay to be used for the next activation of the managed logic (in milliseconds).
   * <p/>
   * Note: this method must not catch its own exceptions and must let them propagate.
   *
   * @return The delay to be used for the next activation of the managed logic (in milliseconds).
   */
  protected abstract long getNextExecutionDelayMs();

  /**
   * Gets the execution time threshold (in milliseconds) above which timing logs will be logged to the INFO level.
   * Below the threshold, timing logs will be logged to the DEBUG level.
   *
   * @return The execution time threshold (in milliseconds) above which timing logs will be logged to the INFO level.
   */
  protected abstract long getLogExecutionTimeAtInfoThresholdMs();

  /**
   * Executes the managed logic. This method is only called if {@link #skipExecution()} returns false.
   * <p/>
   * Note: this method must not catch its own exceptions and must let them propagate, since they will be processed by
   * our generic error handling logic.
   *
   * @throws Exception If an error has occurred (forwards the exception thrown by the wrapped task).
   */
  protected abstract void execute() throws Exception;

  /**
   * Reinstantiates a copy of the timer task for the next execution scheduling. A new timer task is passed to the
   * {@link Timer} for each activation (see {@link Timer#schedule(TimerTask, long)}).
   *
   * @return A new instance of this timer task implementation for the next execution cycle.
   */
  protected abstract ReschedulingTimerTask reinstantiate();

  /**
   * Implements {@link TimerTask#run()} allowing specific {@link ReschedulingTimerTask}s to define when tasks are
   * executed (the logic of whether to execute a task or not is defined through the {@link ReschedulingTimerTask#skipExecution()}
   * method).
   */
  @Override
  public void run() {
    // Keep reference to current thread information
    Thread currentThread = Thread.currentThread();
    // Timer threads run every task on that timer, so the original name is restored in finally.
    String threadName = currentThread.getName();
    // Timing starts before the shutdown, delay and skip checks, so the reported time also covers
    // those calls.
    try {
      // Start timing execution
      long startNanos = System.nanoTime();

      // Set current thread name to "our receipe" for this timer task job
      currentThread.setName(THREAD_NAME_BASE + this.getClass().getSimpleName() + " - " + counter.incrementAndGet());

      Logger logger = getLogger();
      String name = getTimerTaskName();

      // Cancel the job if the app server is going down
      if (AppServerInfo.isAppServerShuttingDown()) {
        if (logger.isInfoEnabled()) {
          logger.info("[" + name + "] App server is shutting down; skipping execution and cancelling timer.");
        }

        // Returning before the scheduling step ends the activation chain. The Timer itself is not
        // cancelled.
        return;
      }

      // Cancel the job if the timer was turned off
      long nextRunDelayMs = this.getNextExecutionDelayMs();
      // Read before execution, so a zero or negative delay stops the chain and the same value
      // appears in error messages. An exception from this call or from skipExecution() escapes
      // run() and schedules nothing, and java.util.Timer then ends its thread.
      if (nextRunDelayMs <= 0) {
        logger.warn("[" + name + "] Timer was turned off; skipping execution and cancelling timer.");

        return;
      }

      // Skip execution if required
      if (this.skipExecution()) {        
        if (logger.isDebugEnabled()) {
          logger.debug("[" + name + "] Skipping execution...");
        }
      } else {
        try {
          // Execute the specialized logic of interest
          if (logger.isDebugEnabled()) {
            logger.debug("[" + name + "] Executing task...");
          }
          // Failures here are caught below as Throwable, so the task is rescheduled after any
          // failure, including Errors.
          this.execute();

          // Reset the number of consecutive errors and log the execution time
          this.numConsecutiveErrors = 0;
          // Time is measured only when INFO is enabled. Runs at or above the threshold log at INFO
          // and shorter ones at DEBUG.
          if (logger.isInfoEnabled()) {
            long endNanos = System.nanoTime();
            long timeMs = TimeUnit.NANOSECONDS.toMillis(endNanos - startNanos);
            Level level = timeMs >= this.getLogExecutionTimeAtInfoThresholdMs() ? Level.INFO : Level.DEBUG;
            logger.log(level, "[" + name + "] Completed in " + timeMs + " ms.");
          }
        } catch (Throwable e) {
          this.numConsecutiveErrors++;

          // In the first few errors, log them in a warning
          if (this.numConsecutiveErrors <= MAX_NUM_CONSECUTIVE_ERRORS_LOGGED_TO_WARN) {
            logger.warn(getErrorMsg(name, this.numConsecutiveErrors, nextRunDelayMs), e);

          // After the first few, logs then in an error periodically (but not too often)
          } else {
            int numConsecutiveErrorsPastWarnPeriod = (this.numConsecutiveErrors - MAX_NUM_CONSECUTIVE_ERRORS_LOGGED_TO_WARN);
            // With past = n - 4, an error is logged at ERROR when (past - 1) % 10 == 0, so at n =
            // 5, 15, 25 and so on.
            boolean shouldLogError = ((numConsecutiveErrorsPastWarnPeriod - 1) % (NUM_ERRORS_TO_SKIP_LOGGING + 1)) == 0;
            if (shouldLogError) {
              logger.error(getErrorMsg(name, this.numConsecutiveErrors, nextRunDelayMs), e);
            } else if (logger.isDebugEnabled()) {
              logger.debug(getErrorMsg(name, this.numConsecutiveErrors, nextRunDelayMs), e);
            } else if (logger.isInfoEnabled()) {
              logger.info(getErrorMsg(name, this.numConsecutiveErrors, nextRunDelayMs) + " " + e.toString());
            }
          }
        }
      }

      // Re-schedule for the next activation if needed
      if (logger.isDebugEnabled()) {
        logger.debug("[" + name + "] Scheduling next activation in " + nextRunDelayMs + " ms.");
      }
      
      try {
        // Also reached after a skipped execution, so skipping still schedules the next activation.
        this.timer.schedule(this.reinstantiate(), nextRunDelayMs);
      } catch (IllegalStateException illegalStateException) {
        // Thrown if the timer was already canceled
        LOG.debug("Could not schedule timer due to unexpected exception (timer may be canceled)", illegalStateException);
      }

    } finally {
      // Replace the thread name
      currentThread.setName(threadName);
    }
  }

  private static String getErrorMsg(final String name,
                                    final int numConsecutiveErrors,
                                    final long nextRunDelayMs) {
    // For example, ("Sync", 1, 5000) gives "[Sync] Error. Will try again in 5000 ms." and a count
    // of 3 gives "[Sync] 3 consecutive errors. Will try again in 5000 ms."
    return "[" + name + "] " + (numConsecutiveErrors == 1 ? "Error" : numConsecutiveErrors + " consecutive errors") +
                 ". Will try again in " + nextRunDelayMs + " ms.";
  }
}
