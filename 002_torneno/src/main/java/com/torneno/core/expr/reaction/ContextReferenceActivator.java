/*
 * Applies a save request to a value that holds either one context reference or an array of them,
 * and returns what the write yields. Each reference is dispatched by type: a LiveReaction simply
 * receives the assigned value. Any other reference is read before and after the write, and a
 * LocalSideEffect with both snapshots is reported to the request and then to the context's
 * listener. Array elements are handled one by one in array order, and their results are condensed
 * into a single list value. Every failure except SaveCompleted is rewrapped with the evaluation
 * path.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.LocalSideEffect;
import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.SaveCompleted;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.SaveOperatorRuntimeException;

import java.util.stream.Stream;

import org.apache.log4j.Logger;

final class ContextReferenceActivator {
  /**
   * The only instance. The constructor is private and the class has no instance state, so this one
   * object serves every caller.
   */
  public static final ContextReferenceActivator INSTANCE = new ContextReferenceActivator();

  private ContextReferenceActivator() {
  }

  public Value activateContextReference(
      EvalPath evalPath,
      AppianScriptContext context,
      Value contextReferenceValue,
      SaveRequest reactionRequest) {

    try {
      return doActivateContextReference(evalPath, context, contextReferenceValue, reactionRequest);
    } catch (SaveCompleted e) {
      // must propagate as is, otherwise the Throwable handler below would wrap it
      throw e;
    } catch (Throwable e) {
      // Any other Throwable, including errors and the IllegalArgumentException raised below,
      // becomes a save operator exception that carries evalPath, so the failure is tied to its
      // place in the expression.
      throw SaveOperatorRuntimeException.createSaveOperatorException(e, evalPath);
    }

  }

  private static Value doActivateContextReference(
      EvalPath evalPath,
      AppianScriptContext context,
      Value contextReferenceValue,
      SaveRequest reactionRequest) {

    Object contextReferenceObj = contextReferenceValue.getValue();
    if (contextReferenceObj instanceof ContextReference) {
      ContextReference contextReference = (ContextReference) contextReferenceObj;
      return activate(evalPath, context, contextReference, reactionRequest);

    } else if (contextReferenceObj instanceof ContextReference[]) {
      // Elements are activated in array order. For two references the result is two yielded
      // values, which condenseList merges into one value for the context.
      Value[] yieldedValues = Stream.of((ContextReference[]) contextReferenceObj)
          .map(ctxRef -> activate(evalPath, context, ctxRef, reactionRequest))
          .toArray(Value[]::new);
      return Value.condenseList(yieldedValues, context);

    } else {
      // The format names the class that was actually received; for a String payload the message
      // ends "but instead was String.".
      String invalidParameterClassFormat = PARAMETER_IS_NOT_A_CONTEXT_REFERENCE;
      String invalidClassName = contextReferenceObj.getClass().getSimpleName();
      throw new IllegalArgumentException(String.format(invalidParameterClassFormat, invalidClassName));
    }

  }

  private static Value activate(
      EvalPath evalPath,
      AppianScriptContext context,
      ContextReference targetReaction,
      SaveRequest reactionRequest) {

    // LiveReaction is checked before the general case. It cannot be loaded from, so it skips the
    // old/new snapshot and the side-effect reporting that the other path needs.
    if (targetReaction instanceof LiveReaction) {
      return activateReaction((LiveReaction) targetReaction, reactionRequest);
    } else {
      return activateContextReference(evalPath, context, targetReaction, reactionRequest);
    }

  }

  private static Value activateReaction(
      LiveReaction targetReaction,
      SaveRequest reactionRequest) {

    return targetReaction.setValue(reactionRequest.getAssignValue());

  }

  private static Value activateContextReference(
      EvalPath evalPath,
      AppianScriptContext context,
      ContextReference targetReaction,
      SaveRequest reactionRequest) {

    Value assignValue = reactionRequest.getAssignValue();

    // If the current value cannot be read, for example because stored data is invalid, the read is
    // logged at debug level and the null value is used as the old value. The save still goes
    // ahead.
    Value value = null;
    try {
      value = targetReaction.dereferenceNoNullCast();
    } catch (Exception e) {
      LOG.debug("Existing save value is invalid, fallback to null. ", e);
      value = Type.NULL.nullValue();
    }

    // The reference is read again after setValue, so the recorded new value is what the reference
    // now holds rather than the raw assign value. The caller still receives setValue's yielded
    // value.
    Value yieldedValue = targetReaction.setValue(assignValue);
    Value savedValue = targetReaction.dereferenceNoNullCast();

    // Both snapshots are cloned, so the side effect holds its own Value objects rather than the
    // ones the reference returned.
    Value oldValue = value == null ? null : value.clone();
    Value newValue = savedValue == null ? null : savedValue.clone();

    LocalSideEffect sideEffect =
        new LocalSideEffect(evalPath.toString(), null, oldValue, newValue, targetReaction, context);

    // The request is notified first. The context listener is optional and is called only when one
    // is present.
    reactionRequest.onAppliedSave(sideEffect);

    LocalSideEffectListener localSideEffectListener = context.getLocalSideEffectListener();
    if (localSideEffectListener != null) {
      localSideEffectListener.onSave(sideEffect);
    }

    return yieldedValue;
  }

  private static final String CONTEXT_REFERENCE_CLASS_NAME = ContextReference.class.getSimpleName();

  private static final String PARAMETER_IS_NOT_A_CONTEXT_REFERENCE =
      "The given contextReferenceValue parameter is not of type " + CONTEXT_REFERENCE_CLASS_NAME
          + " or array of " + CONTEXT_REFERENCE_CLASS_NAME + ", but instead was %s.";

  private static final Logger LOG = Logger.getLogger(ContextReferenceActivator.class);


}
