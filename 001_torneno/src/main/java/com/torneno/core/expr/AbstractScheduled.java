package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract class that wraps a Value.  On demand, it can cause the enclosed
 * {@link #evalResult()} to be evaluated, and the result {@link ScheduledResult} stored in the threadsafe AtomicReference.  Further
 * calls to retrieve or evaluate the result will simply retrieve the result from
 * the AtomicReference.
 *
 */
abstract class AbstractScheduled {
  /**
   * One shared instance built with a null argument, for scheduled objects that are not tied to a
   * caller-supplied list.
   */
  protected static final ListOfScheduledCallable FOREGROUND_SCHEDULED_EXECUTION = new ListOfScheduledCallable(null);

  private static final Logger LOG = LoggerFactory.getLogger(AbstractScheduled.class);

  private final ListOfScheduledCallable listOfScheduledCallable;

  @Nonnull
  protected final EvalPath evalPath;

  @Nonnull
  protected final AppianScriptContext context;

  protected final int index;

  protected final String keyword;

  private final MetricsTrackingState metricsTrackingState;

  @Nonnull
  protected final AtomicReference<ScheduledResult> scheduledResultAtomicReference;

  /**
   * evalPath and context must be non-null. The list, keyword and metricsTrackingState are stored
   * as given; a null metricsTrackingState acts as OFF because ON.equals(null) is false.
   */
  public AbstractScheduled(ListOfScheduledCallable listOfScheduledCallable, EvalPath evalPath, AppianScriptContext context, int index, MetricsTrackingState metricsTrackingState, String keyword) {
    this.scheduledResultAtomicReference = new AtomicReference<ScheduledResult>();

    if (evalPath == null) {
      throw new NullPointerException("EvalPath");
    }
    if (context == null) {
      throw new NullPointerException("AppianScriptContext");
    }
    this.listOfScheduledCallable = listOfScheduledCallable;
    this.evalPath = evalPath;
    this.context = context;
    this.index = index;
    this.keyword = keyword;
    this.metricsTrackingState = metricsTrackingState;
  }

  /**
   * Evaluates in a thread-safe fashion; only the first stored result is ever returned.
   * @return ScheduledResult
   */
  public ScheduledResult eval() {
    ScheduledResult previousScheduledResult = scheduledResultAtomicReference.get();
    if (previousScheduledResult != null) {
      //it has already been evaluated, so just return the result.
      return previousScheduledResult;
    }
    //need to perform the evaluation
    ScheduledResult currentScheduledResult = evalAlways();

    // Only the first result to land is published. A thread that loses the race throws its own
    // result away, so evalResult may run more than once for one instance and must tolerate that.
    if (scheduledResultAtomicReference.compareAndSet(null, currentScheduledResult)) {
      //if it has never been set before, return the result
      return currentScheduledResult;
    } else {
      //otherwise, it has already been set by another thread so just return the current value and log it
      LOG.info("AbstractScheduled performed multiple evaluations, only returning the first result");
      // Nothing shown ever resets the reference, so after a failed compareAndSet this value is
      // non-null.
      return scheduledResultAtomicReference.get();
    }
  }

  /**
   * Always perform this, regardless of whether the ScheduledResult has been seen before.
   *
   * @return ScheduledResult that wraps the Value and possibly Exception thrown
   */
  private ScheduledResult evalAlways() {
    ReevaluationMetrics metrics = null;
    // Metrics are looked up only when tracking is ON. The same object is passed to startMetrics
    // and then stopMetrics, on both the success and the failure path.
    if (MetricsTrackingState.ON.equals(metricsTrackingState)) {
      metrics = context.getExpressionEnvironment().getReevaluationMetrics();
      startMetrics(metrics);
    }

    //start our stopWatch
    long before = System.nanoTime();
    // Any failure is captured in the ScheduledResult rather than thrown, so callers see evaluation
    // errors as data. ThreadDeath is the one exception rethrown.
    try {
      Value localResult = evalResult();
      //stop our stopWatch at if we had successful execution
      long elapsedNs = System.nanoTime() - before;
      ReevaluationMetrics.Snapshot metricsSnapshot = null;
      if (MetricsTrackingState.ON.equals(metricsTrackingState)) {
        metricsSnapshot = stopMetrics(metrics);
      }
      // Truncating conversion: 1,999,999 ns is reported as 1 ms.
      return new ScheduledResult(localResult, metricsSnapshot, TimeUnit.NANOSECONDS.toMillis(elapsedNs));
    } catch (ThreadDeath t) {
      throw t;
    } catch (Throwable t) {
      //stop our stopWatch at if we encountered an exception
      long elapsedMillis = System.nanoTime() - before;

      ReevaluationMetrics.Snapshot metricsSnapshot = null;
      if (MetricsTrackingState.ON.equals(metricsTrackingState)) {
        metricsSnapshot = stopMetrics(metrics);
      }
      // elapsedMillis actually holds nanoseconds at this point; it is converted to milliseconds
      // here, as on the success path.
      return new ScheduledResult(t, metricsSnapshot, TimeUnit.NANOSECONDS.toMillis(elapsedMillis));
    }
  }

  /**
   * Performs the actual evaluation.
   *
   * @return Value that represents the result of evaluating the expression
   */
  protected abstract Value evalResult() throws ScriptException;

  /**
   * Runs before evalResult, and only when tracking is ON.
   */
  protected abstract void startMetrics(final ReevaluationMetrics metrics);

  /**
   * Runs after evalResult whether it returned or threw; the snapshot goes into the
   * ScheduledResult.
   */
  protected abstract ReevaluationMetrics.Snapshot stopMetrics(final ReevaluationMetrics metrics);

  public int getIndex() {
    return index;
  }

  /**
   * Use with care.  Forces the future to be synchronously evaluated and returns the result.
   * May make your timing characteristics unpredictable.
   * May cause the stack traces to be deceiving, if not positively misleading, in some cases.
   * Throws a number of exceptions in the face of threading problems.
   *
   * @return the ScheduledResult
   * @throws InterruptedException
   * @throws ExecutionException
   */
  public ScheduledResult getScheduledResult() throws InterruptedException, ExecutionException {
    ScheduledResult previousScheduledResult = scheduledResultAtomicReference.get();
    if (previousScheduledResult != null) {
      //it has already been evaluated, so just return the result.
      return previousScheduledResult;
    }
    //need to schedule the evaluation (after waiting for any other futures to complete first!)
    listOfScheduledCallable.get();
    // eval returns whatever result was stored while the list was being waited on, instead of
    // evaluating a second time.
    return eval();
  }

  /**
   * Use with care.  Forces the future to be synchronously evaluated and returns the result.
   * May make your timing characteristics unpredictable.
   * May cause the stack traces to be deceiving, if not positively misleading, in some cases.
   * Throws a number of exceptions in the face of threading problems.
   *
   * @return the value
   * @throws InterruptedException
   * @throws ExecutionException
   */
  public Value getValue() throws InterruptedException, ExecutionException {
    return getScheduledResult().getValue();
  }

  @Override
  public final String toString() {
    // Reads the reference without triggering evaluation, so toString never runs the expression.
    ScheduledResult currentScheduledResult = scheduledResultAtomicReference.get();
    if (currentScheduledResult == null) {
      return "Scheduled [DEFAULT]";
    }

    Value currentValue = currentScheduledResult.getValue();
    StringBuilder sb = new StringBuilder();
    sb.append("Scheduled [");
    sb.append(index).append(':');
    if (currentValue != null) {
      sb.append("[result=").append(currentValue).append("] ");
    }
    sb.append("[scheduledResult=").append(currentScheduledResult);
    sb.append("] [evalPath=" + evalPath);
    sb.append("] [context=" + context);
    sb.append(parametersToString());
    sb.append("]]");
    return sb.toString();
  }

  protected abstract String parametersToString();
}
