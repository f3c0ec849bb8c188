/*
 * Acts as a ContextReference whose assignments pass the new value through a fixed array of
 * SaveTree transformations before a subclass-defined side effect. setValue runs the
 * transformations from last to first, records the transformed value on the save request, calls
 * applySideEffect, and returns the transformed value with this reference. Each constructor copies
 * the transformation array, and alias returns this same instance.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Referable;
import com.torneno.core.data.SetValueResult;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;

public abstract class SaveTarget extends ContextReference {
  /**
   * Copied at construction, so later changes to the caller's array do not affect this target; a
   * null array throws when its length is read.
   */
  private final SaveTree[] transformations;

  public SaveTarget(final SaveTree[] transformations, final AppianScriptContext appianScriptContext) {
    // Builds a target with no underlying reference.
    super((ContextReference) null, appianScriptContext);
    this.transformations = copy(transformations);
  }

  public SaveTarget(final SaveTree[] transformations, final Referable referable, final AppianScriptContext appianScriptContext,
      final Type castType) {
    super(referable, appianScriptContext, castType, false);
    this.transformations = copy(transformations);
  }

  public SaveTarget(final SaveTree[] transformations, final ContextReference contextReference, final AppianScriptContext appianScriptContext,
      final Type castType) {
    super(contextReference, appianScriptContext, castType, false);
    this.transformations = copy(transformations);
  }

  protected static SaveTree[] copy(final SaveTree[] saveTrees) {
    final SaveTree[] copy = new SaveTree[saveTrees.length];
    System.arraycopy(saveTrees, 0, copy, 0, saveTrees.length);
    return copy;
  }

  @Override
  public final ContextReference alias(final Type aliasCastType, final boolean lockedCastType) {
    // Ignores the cast type and returns this instance, so aliases share the transformations.
    return this;
  }

  @Override
  public final SetValueResult<ContextReference> setValue(final Value newValue, final boolean currentSaveRequestNotNull,
      final LocalSideEffectListener localSideEffectListener, final SaveRequest saveRequest) {
    try {
      // The override declares no ScriptException, so checked failures are rethrown as unchecked
      // ExpressionRuntimeException.
      return setValue0(newValue, currentSaveRequestNotNull, localSideEffectListener, saveRequest);
    } catch (final ScriptException e) {
      throw new ExpressionRuntimeException(e);
    }
  }

  private SetValueResult<ContextReference> setValue0(final Value newValue, final boolean currentSaveRequestNotNull,
      final LocalSideEffectListener localSideEffectListener, final SaveRequest saveRequest) throws ScriptException {
    // Transformations receive a null listener and a null save request; only the side effect
    // receives the caller's.
    final Value transformedValue = applyTransformations(newValue, currentSaveRequestNotNull, null, null);

    // saveRequest must be non-null; the side effect receives the request that carries the
    // transformed value, not the original request.
    final SaveRequest saveRequestAssignedTransformedValue = saveRequest.onNewAssignValue(transformedValue);
    applySideEffect(transformedValue, currentSaveRequestNotNull, localSideEffectListener, saveRequestAssignedTransformedValue);
    return new SetValueResult<>(transformedValue, this);
  }

  private Value applyTransformations(Value assignValue, final boolean currentSaveRequestNotNull,
      final LocalSideEffectListener localSideEffectListener, final SaveRequest saveRequest) throws ScriptException {
    // Transformations are applied from last to first, each one receiving the previous result
    final ReevaluationMetrics reevaluationMetrics = getContext().getExpressionEnvironment().getReevaluationMetrics();
    Value transformedValue = assignValue;
    // With [t0, t1, t2] and value v, t2 receives v and returns a; if t1 then returns null, t0
    // still receives a, because a null result keeps the previous value.
    for (int i = transformations.length - 1; i >= 0; i--) {
      final EvalPath evalPath = transformations[i].getLexicalEvalPath();
      // Metrics are recorded only when the transformation's own lexical path captures save metrics
      // outside a sys rule; the stop in finally keeps start and stop paired when evaluation
      // throws.
      final boolean shouldCaptureMetrics = evalPath.isCapturingSaveMetrics() && !evalPath.isInsideSysRule();
      if (shouldCaptureMetrics) {
        reevaluationMetrics.onSaveStart();
        reevaluationMetrics.start(ReevaluationMetrics.Kind.SAVE);
      }
      try {
        final Value currentValue = transformations[i].evalSaveValue(transformedValue, currentSaveRequestNotNull, localSideEffectListener, saveRequest);
        if (currentValue != null) {
          transformedValue = currentValue;
        }
      } finally {
        if (shouldCaptureMetrics) {
          reevaluationMetrics.stop(ReevaluationMetrics.Kind.SAVE);
          reevaluationMetrics.onSaveEnd();
        }
      }
    }
    return transformedValue;
  }

  /**
   * Subclasses perform the actual write and receive the already-transformed value.
   */
  protected abstract void applySideEffect(final Value value, final boolean currentSaveRequestNotNull,
      final LocalSideEffectListener localSideEffectListener, final SaveRequest saveRequest) throws ScriptException;

}
