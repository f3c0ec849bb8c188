/*
 * Saves a request's assign value into one context reference, or into each element of a context
 * reference array. Live reactions take the value directly. Other references first read their old
 * value, then save, then record a LocalSideEffect holding the old and new values. That side effect
 * is passed to the request and to the optional listener. The public entry point lets SaveCompleted
 * pass through unchanged and wraps every other throwable as a SaveOperatorRuntimeException tied to
 * the eval path.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.data.ContextReference;
import com.torneno.core.data.SetValueResult;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.LocalSideEffect;
import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.SaveCompleted;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.exceptions.SaveOperatorRuntimeException;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activates a context reference, or an array of them, by saving the request's assign value into it.
 */
final class ContextReferenceActivator {

  /**
   * The single shared instance; the private constructor prevents any other instance.
   */
  public static final ContextReferenceActivator INSTANCE = new ContextReferenceActivator();

  private static final String CONTEXT_REFERENCE_CLASS_NAME = ContextReference.class.getSimpleName();

  /**
   * The %s slot receives the simple class name of the rejected object.
   */
  private static final String PARAMETER_IS_NOT_A_CONTEXT_REFERENCE = //
      "The given contextReferenceValue parameter is not of type " + CONTEXT_REFERENCE_CLASS_NAME + " or array of "
          + CONTEXT_REFERENCE_CLASS_NAME + ", but instead was %s.";

  private static final Logger LOG = LoggerFactory.getLogger(ContextReferenceActivator.class);

  private ContextReferenceActivator() {
    // avoid instantiation
  }

  public Value activateContextReference(
      final EvalPath evalPath,
      final AppianScriptContext context,
      final Value contextReferenceValue,
      final SaveRequest reactionRequest,
      final boolean currentSaveRequestNotNull,
      final LocalSideEffectListener localSideEffectListener,
      final SaveRequest saveRequest) {
    try {
      return doActivateContextReference(
          evalPath, context, contextReferenceValue, reactionRequest, currentSaveRequestNotNull, localSideEffectListener, saveRequest);
    } catch (final SaveCompleted e) {
      // SaveCompleted is rethrown as it is, ahead of the catch-all, so it is not converted into a
      // save operator error like other failures.
      throw e;
    } catch (final Throwable e) {
      throw SaveOperatorRuntimeException.createSaveOperatorException(e, evalPath);
    }
  }

  private static Value doActivateContextReference(
      final EvalPath evalPath,
      final AppianScriptContext context,
      final Value contextReferenceValue,
      final SaveRequest reactionRequest,
      final boolean currentSaveRequestNotNull,
      final LocalSideEffectListener localSideEffectListener,
      final SaveRequest saveRequest) {
    final Object contextReferenceObj = contextReferenceValue.getValue();

    if (contextReferenceObj instanceof ContextReference) {
      final ContextReference contextReference = (ContextReference) contextReferenceObj;
      return activate(evalPath, context, contextReference, reactionRequest, currentSaveRequestNotNull, localSideEffectListener, saveRequest);
    }

    if (contextReferenceObj instanceof ContextReference[]) {
      // Array elements are activated one by one in stream order, and their yielded values are
      // condensed into one list value.
      Value[] yieldedValues = Stream.of((ContextReference[]) contextReferenceObj).map(ctxRef -> activate(
          evalPath, context, ctxRef, reactionRequest, currentSaveRequestNotNull, localSideEffectListener, saveRequest)).toArray(Value[]::new);
      return Condense.condenseList(yieldedValues, context);
    }

    final String invalidParameterClassFormat = PARAMETER_IS_NOT_A_CONTEXT_REFERENCE;
    final String invalidClassName = contextReferenceObj.getClass().getSimpleName();
    // Any object that is neither a reference nor a reference array is rejected, with its class
    // name in the message.
    throw new IllegalArgumentException(String.format(invalidParameterClassFormat, invalidClassName));
  }

  private static Value activate(
      EvalPath evalPath, final AppianScriptContext context,
      final ContextReference targetReaction,
      final SaveRequest reactionRequest,
      final boolean currentSaveRequestNotNull,
      final LocalSideEffectListener localSideEffectListener,
      final SaveRequest saveRequest) {
    // Live reactions are set directly, and no side effect is recorded for them.
    if (targetReaction instanceof LiveReaction) {
      return activateReaction((LiveReaction) targetReaction, reactionRequest, currentSaveRequestNotNull, localSideEffectListener, saveRequest);
    }
    else {
      return activateContextReference(
          evalPath, context, targetReaction, reactionRequest, currentSaveRequestNotNull, localSideEffectListener, saveRequest);
    }
  }

  private static Value activateReaction(final LiveReaction targetReaction, final SaveRequest reactionRequest,
      final boolean currentSaveRequestNotNull, final LocalSideEffectListener localSideEffectListener,
      final SaveRequest saveRequest) {
    // The assign value comes from reactionRequest, while saveRequest and its flag are passed
    // through to the set.
    final SetValueResult saveValueResult = targetReaction.setValue(reactionRequest.getAssignValue(), currentSaveRequestNotNull,
        localSideEffectListener, saveRequest);
    return saveValueResult.getTransformedNewValue();
  }

  private static Value activateContextReference(
      EvalPath evalPath,
      final AppianScriptContext context,
      final ContextReference targetReaction,
      final SaveRequest reactionRequest,
      final boolean currentSaveRequestNotNull,
      final LocalSideEffectListener localSideEffectListener,
      final SaveRequest saveRequest) {
    final Value assignValue = reactionRequest.getAssignValue();
    Value value = null;
    try {
      // The old value is read before the save; if reading it fails, a null value is used so that
      // the save still goes ahead.
      value = targetReaction.dereferenceNoNullCast();
    } catch (Exception e) {
      LOG.debug("Existing save value is invalid, fallback to null. ", e);
      value = Type.NULL.nullValue();
    }
    final SetValueResult saveValueResult = targetReaction.setValue(assignValue, currentSaveRequestNotNull, localSideEffectListener, saveRequest);
    final Value yieldedValue = saveValueResult.getTransformedNewValue();

    // Record the change as a local side effect
    final Value savedValue = targetReaction.dereferenceNoNullCast();
    Value oldValue = value == null ? null : value.clone();
    Value newValue = savedValue == null ? null : savedValue.clone();
    // The side effect is keyed by the eval path's coded string and carries no messages.
    final LocalSideEffect sideEffect = new LocalSideEffect(evalPath.toCodedString(context),
        /* messages: */ null,
        oldValue,
        newValue,
        targetReaction,
        context);
    // The request is notified first, and the listener, when present, is notified after it.
    reactionRequest.onAppliedSave(sideEffect);

    if (localSideEffectListener != null) {
      localSideEffectListener.onSave(sideEffect, currentSaveRequestNotNull, saveRequest);
    }
    // Returns the transformed value from setValue, not the re-read saved value.
    return yieldedValue;
  }

}
