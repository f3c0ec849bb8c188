/*
 * Wraps a context reference so that every value written through it first passes through a chain of
 * SaveTree transformations and is then handed to the subclass's side effect. setValue runs the
 * transformations with the context's save request cleared, so nothing inside them is treated as a
 * save. It restores that request, then installs a request derived from the transformed value while
 * applySideEffect runs, and restores the original request afterwards.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Referable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

/**
 * This class acts as a ContextReference to a reference for which it is applying any number
 * of transformations.
 */
public abstract class SaveTarget extends ContextReference {

  /**
   * A private copy of the constructor's array, in the order given; applyTransformations walks it
   * from the last element to the first.
   */
  private final SaveTree[] transformations;

  public SaveTarget(SaveTree[] transformations, AppianScriptContext appianScriptContext) {
    super((ContextReference) null /* no parent */, appianScriptContext);
    this.transformations = copy(transformations);
  }

  public SaveTarget(SaveTree[] transformations, Referable referable, AppianScriptContext appianScriptContext, Type castType) {
    super(referable, appianScriptContext, castType, false /* locked */);
    this.transformations = copy(transformations);
  }

  public SaveTarget(SaveTree[] transformations, ContextReference contextReference, AppianScriptContext appianScriptContext, Type castType) {
    super(contextReference, appianScriptContext, castType, false /* locked */);
    this.transformations = copy(transformations);
  }

  /**
   * Shallow copy: changes to the caller's array later do not affect this target, but the SaveTree
   * objects are shared. A null array fails here with a NullPointerException.
   */
  protected static SaveTree[] copy(SaveTree[] saveTrees) {
    SaveTree[] copy = new SaveTree[saveTrees.length];
    System.arraycopy(saveTrees, 0, copy, 0, saveTrees.length);
    return copy;
  }

  @Override
  public final ContextReference alias(Type castType, boolean lockedCastType) {
    // Aliasing with a different cast type is ignored, so the same target, with its
    // transformations, is always what receives writes.
    return this;
  }

  @Override
  public final Value setValue(Value newValue) {
    try {
      return setValue0(newValue);
    } catch (ScriptException e) {
      throw new ExpressionRuntimeException(e);
    }
  }

  /**
   * Returns the transformed value, not newValue, so callers see what was actually passed to the
   * side effect.
   */
  private Value setValue0(Value newValue) throws ScriptException {
    AppianScriptContext context = getContext();
    Value transformedValue = newValue;
    SaveRequest saveRequest = context.getSaveRequest();
    LocalSideEffectListener localSideEffectListener = context.getLocalSideEffectListener();
    try {
      // We don't want to process any saves inside of the transformation!
      context.setSaveRequest(null, null);
      transformedValue = applyTransformations(newValue);
    } finally {
      context.setSaveRequest(saveRequest, localSideEffectListener);
    }

    try {
      // The side effect sees a save request carrying the transformed value, while the outer
      // request is put back in the finally block.
      context.setSaveRequest(saveRequest.onNewAssignValue(transformedValue), localSideEffectListener);
      applySideEffect(transformedValue);
    } finally {
      context.setSaveRequest(saveRequest, localSideEffectListener);
    }

    return transformedValue;
  }

  private Value applyTransformations(Value assignValue) throws ScriptException {
    Value transformedValue = assignValue;
    // applies all SaveTree transformations to the value we are about to save,
    // in reverse order; a null result keeps the previous value

    for (int i = transformations.length - 1; i >= 0; i--) {
      // With transformations [a, b], b is applied to the incoming value first and a to b's result;
      // if a returns null, b's output is the final value.
      Value currentValue = transformations[i].evalSaveValue(transformedValue);
      if (currentValue != null) {
        transformedValue = currentValue;
      }
    }
    return transformedValue;
  }

  protected abstract void applySideEffect(Value value) throws ScriptException;

}
