/*
 * Wraps a tree so that it is evaluated only on the first read, with the result memoized. Every
 * read method leads to the three-argument dereference. Evaluation runs under the metrics data
 * captured at construction, and the caller's metrics data is restored afterwards. A write first
 * reads the current value and routes on its type: to the context reference, to save-tree handling
 * for other lvalues, or to the binding save-attempt hook when an id is present.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Referable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdReferable;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.sail.MetricsData;
import com.torneno.sail.ReevaluationMetrics;

import javax.script.ScriptException;

/**
 * A referable that wraps a Tree and evaluates it lazily, memoizing the result. Note that
 * it's non-thread-safe and should only be use in appropriate contexts.
 *
 */
public class LazyTreeReferable implements Referable {
  protected final EvalPath evalPath;
  protected final Id id;
  protected final Tree tree;
  protected final AppianScriptContext context;
  private final ReevaluationMetrics.Metrics metrics;
  /**
   * Captured at construction, so a later lazy evaluation is recorded under the metrics data in
   * effect when this referable was created, not when it is read.
   */
  private final MetricsData metricsDataSnapshot;
  /**
   * Null means not yet evaluated, so a tree that evaluates to null is evaluated again on every
   * read.
   */
  private transient Value memoValue;

  public LazyTreeReferable(EvalPath evalPath, Id id, Tree tree, AppianScriptContext context,
      ReevaluationMetrics.Metrics metrics) {
    this.evalPath = evalPath;
    this.id = id;
    this.tree = tree;
    this.context = context;
    this.metrics = metrics;
    this.metricsDataSnapshot = metrics.getData();
  }

  @Override
  public Object dereference(EvalPath evalPath, AppianScriptContext appianScriptContext, int n) {
    if (memoValue != null) {
      return memoValue;
    }

    MetricsData current = metrics.getData();
    try {
      // The snapshot is swapped in only for the evaluation. The finally block restores the
      // caller's data even when eval throws, and a ScriptException is rethrown as an
      // ExpressionRuntimeException.
      metrics.setData(metricsDataSnapshot);
      memoValue = eval();
      return memoValue;
    } catch (ScriptException e) {
      throw new ExpressionRuntimeException(e);
    } finally {
      metrics.setData(current);
    }
  }

  protected Value eval() throws ScriptException {
    return tree.eval(evalPath, context);
  }

  @Override
  public Value dereference(EvalPath evalPath, AppianScriptContext appianScriptContext) {
    return (Value) dereference(evalPath, appianScriptContext, Value.MAX_DEREFERENCE_COUNT);
  }

  @Override
  public Value dereferenceNoNullCast(EvalPath evalPath, AppianScriptContext appianScriptContext) {
    return dereference(evalPath, appianScriptContext);
  }

  @Override
  public Object dereferenceNoNullCast(EvalPath evalPath, AppianScriptContext appianScriptContext, int n) {
    return dereference(evalPath, appianScriptContext, n);
  }

  @Override
  public Value getValue(EvalPath evalPath, AppianScriptContext appianScriptContext) {
    return dereference(evalPath, appianScriptContext);
  }

  @Override
  public Value getValueNoNullCast(EvalPath evalPath, AppianScriptContext appianScriptContext) {
    return getValue(evalPath, appianScriptContext);
  }

  @Override
  public void setValue(EvalPath evalPath, Value value, AppianScriptContext appianScriptContext) {
    // When the current value is neither an lvalue type nor a context reference and id is null, the
    // write is dropped without effect.
    Value currentValue = getValue(evalPath, appianScriptContext);
    if (currentValue.getType().isLValueContextReferenceType()) {
      ((ContextReference) currentValue.getValue()).setValue(evalPath, value, appianScriptContext);
    }
    else if (currentValue.getType().isLValueType()) {
      handleSaveTrees(currentValue, value);
    }
    else if (id != null) {
      IdReferable.onWithBindingSaveAttempt(id, currentValue, appianScriptContext);
    }
  }

  @Override
  public void setValueNoExternalWrites(EvalPath evalPath, Value value, AppianScriptContext appianScriptContext) {
    // Routes the same way as setValue, except that a context reference receives
    // setValueNoExternalWrites; the save-tree branch is the same in both.
    Value currentValue = getValue(evalPath, appianScriptContext);
    if (currentValue.getType().isLValueContextReferenceType()) {
      ((ContextReference) currentValue.getValue()).setValueNoExternalWrites(evalPath, value, appianScriptContext);
    }
    else if (currentValue.getType().isLValueType()) {
      handleSaveTrees(currentValue, value);
    }
    else if (id != null) {
      IdReferable.onWithBindingSaveAttempt(id, currentValue, appianScriptContext);
    }
  }

  private void handleSaveTrees(Value currentValue, Value newValue) {
    Type currentType = currentValue.getType();
    Type newType = newValue.getType();
    // When both values are lvalues without a context reference, nothing is processed.
    if (currentType.isLValueNoContextReferenceType() && newType.isLValueNoContextReferenceType()) {
      return;
    }
    SaveRequest saveRequest = context.getSaveRequest();
    SaveRequest oldSaveRequest = context.getCurrentSaveRequest();
    // The context's save request is made current while the save tree is processed, and the
    // previous one is restored in finally. When processing reports true, the object cache is
    // cleared.
    context.setCurrentSaveRequest(saveRequest);
    try {
      if (SaveTree.processSaveTreeInSaveValue(evalPath, currentValue, newValue) && context != null) {
        context.clearObjectCache();
      }
    } catch (ScriptException e) {
      throw new ExpressionRuntimeException(e);
    }
    finally {
      context.setCurrentSaveRequest(oldSaveRequest);
    }
  }

  @Override
  public Id getId() {
    return id;
  }

  @Override
  public AppianScriptContext getAppianScriptContext() {
    return context;
  }

  @Override
  public String toString(AppianScriptContext appianScriptContext) {
    return tree.toString(appianScriptContext);
  }

  @Override
  public String toString() {
    return tree.toString();
  }
}
