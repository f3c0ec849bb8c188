/*
 * Runs one let binding as a task and publishes its value into a placeholder future. call hands the
 * stored path and context to eval. eval opens reevaluation metrics for this binding's position and
 * key, then runs getStoreValueAndSetFutureValue, and in a finally block closes the metrics and
 * attaches the snapshot to the future. Subclasses supply only evalLet, and the resource-bound
 * category is taken from the parse tree.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.AsyncValue;
import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Schedulable;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.UndeclaredExceptionFactory;
import com.torneno.core.expr.exceptions.AsyncValueSignal;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public abstract class AbstractLetAssignment implements Schedulable, Callable<Value> {

  /**
   * Not final, unlike the other fields; call passes this stored path, while eval itself uses
   * whatever path it is given.
   */
  protected EvalPath evalPath;
  protected final AppianScriptContext newLetContext;
  protected final ExpressionRuntimeException.SpanProvider spanProvider;
  protected final AppianScriptContext letFunctionContext;
  protected final ContextReference managedStorageRef;
  protected final AppianScriptContext previousLetContext;
  protected final Id id;
  protected final Tree parseTree;
  protected final int bindingPosition;
  protected final boolean useNullInitializer;
  /**
   * Receives the binding's value and its metrics snapshot, or, when call fails, the cause passed
   * to cancel.
   */
  protected final PlaceholderFuture<Value> placeholderFuture;
  private final MemoryWeightTracker memoryWeightTracker;

  public AbstractLetAssignment(final EvalPath evalPath,
                               final AppianScriptContext newLetContext,
                               final ExpressionRuntimeException.SpanProvider spanProvider,
                               final AppianScriptContext letFunctionContext,
                               final ContextReference managedStorageRef,
                               final AppianScriptContext previousLetContext,
                               final Id id,
                               final Tree parseTree,
                               final int bindingPosition,
                               final boolean useNullInitializer,
                               final PlaceholderFuture<Value> placeholderFuture,
                               MemoryWeightTracker memoryWeightTracker) {

    this.evalPath = evalPath;
    this.newLetContext = newLetContext;
    this.spanProvider = spanProvider;
    this.letFunctionContext = letFunctionContext;
    this.managedStorageRef = managedStorageRef;
    this.previousLetContext = previousLetContext;
    this.id = id;
    this.parseTree = parseTree;
    this.bindingPosition = bindingPosition;
    this.useNullInitializer = useNullInitializer;
    this.placeholderFuture = placeholderFuture;
    this.memoryWeightTracker = memoryWeightTracker;
  }

  /**
   * Subclass hook that computes the binding's value; it may throw AsyncValueSignal, which the
   * caller turns into an AsyncValue rather than an error.
   */
  protected abstract Value evalLet(EvalPath evalPath, AppianScriptContext newLetContext, MemoryWeightTracker memoryWeightTracker) throws ScriptException;

  @Override
  @SuppressWarnings("unchecked")
  public <T> Value<T> eval(EvalPath evalPath, AppianScriptContext newLetContext) throws ScriptException {
    final ReevaluationMetrics reevaluationMetrics = newLetContext.getExpressionEnvironment().getReevaluationMetrics();
    final String originalKey = id.getOriginalKey(Domain.DEFAULT);
    // Start and stop use the same position and key, so the snapshot taken in the finally block
    // belongs to this binding even when evaluation throws.
    reevaluationMetrics.startParam(bindingPosition, originalKey);
    try {
        return getStoreValueAndSetFutureValue(evalPath, newLetContext);
    } finally {
      final ReevaluationMetrics.Snapshot snapshot = reevaluationMetrics.stopParam(bindingPosition, originalKey);
      placeholderFuture.setMetricsSnapshot(snapshot);
    }
  }

  private Value getStoreValueAndSetFutureValue(EvalPath evalPath, AppianScriptContext newLetContext) throws ScriptException {
    long startTime = System.nanoTime();
    Value storeValue;
    try {
      storeValue = evalLet(evalPath, newLetContext, memoryWeightTracker);
    } catch (AsyncValueSignal asyncValueSignal) {
      // An async signal is not treated as a failure here: the binding stores an AsyncValue
      // placeholder and the future is still given a value.
      storeValue = new AsyncValue();
    }
    placeholderFuture.setValue(storeValue);
    // Elapsed time covers evalLet plus setting the future, and it is truncated to whole
    // milliseconds, so 1,999,999 ns is recorded as 1 ms.
    long evaluationTime = System.nanoTime()-startTime;

    AppianScriptContextTop topContext = newLetContext.getAppianTopParent();
    topContext.recordParallelFutureEvaluationMs(TimeUnit.NANOSECONDS.toMillis(evaluationTime));
    // Timing and the work-instance count are recorded once per evaluation, and they are skipped
    // when evalLet throws anything other than AsyncValueSignal.
    topContext.recordParallelWorkInstance();
    return storeValue;
  }

  @Override
  public final Value call() {
    // Callable.call may throw checked exceptions, but this override declares none. Any Throwable
    // therefore cancels the placeholder future with its cause and is rethrown through
    // UndeclaredExceptionFactory.throwPending.
    try {
      return eval(evalPath, newLetContext);
    } catch (Throwable t) {
      placeholderFuture.cancel(t);
      throw UndeclaredExceptionFactory.throwPending(t);
    }
  }

  @Override
  public final ResourceBoundCategory getResourceBoundCategory() {
    return parseTree.getResourceBoundCategory();
  }

  @Override
  public final ResourceBoundCategory getResourceBoundCategory(AppianScriptContext context, EvalPath evalPath) {
    return parseTree.getResourceBoundCategory(context,evalPath);
  }

  public Id getId() {
    return id;
  }

  @Override
  public String toString() {
    // Shows the parse tree text, or empty text when it is null, followed by the context-specific
    // resource-bound category in brackets.
    return (parseTree!=null?parseTree.toString():"") + " [" + getResourceBoundCategory(newLetContext, evalPath) + ']';
  }
}
