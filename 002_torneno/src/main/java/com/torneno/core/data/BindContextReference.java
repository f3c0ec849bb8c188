/*
 * Makes assignment through a bound reference run a reaction instead of writing directly. setValue
 * installs a save request derived from the assigned value, activates the reaction under it and
 * returns the reaction's value. Copies made by getAlias keep the same reaction, and equality adds
 * the reaction to the inherited comparison.
 */
package com.torneno.core.data;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionTree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Context reference whose assignments are routed through the context's save request
 * and then activate the associated {@link ReactionTree}.
 */
public final class BindContextReference extends ContextReference {

  private final ReactionTree reaction;

  public BindContextReference(final ContextReference referable,
                              final AppianScriptContext appianScriptContext,
                              final Type castType,
                              final boolean lockedCastType,
                              final ReactionTree reaction) {
    super(referable, appianScriptContext, castType, lockedCastType);
    this.reaction = reaction;
  }

  @Override
  public Value setValue(final Value value) {
    final AppianScriptContext context = getContext();
    // Both the current and the main save request are captured so the finally block can restore
    // them even when the reaction throws. Later evaluations then run under the requests they had
    // before this assignment.
    final SaveRequest oldCurrentReactionRequest = context.getCurrentSaveRequest();
    final SaveRequest oldReactionRequest = context.getSaveRequest();
    final LocalSideEffectListener localSideEffectListener = context.getLocalSideEffectListener();
    try {
      // The derived request is installed as both the current and the main request, so the reaction
      // sees the assigned value through either one; the existing side-effect listener is kept.
      final SaveRequest newValueReactionRequest = oldReactionRequest.onNewAssignValue(value);
      context.setCurrentSaveRequest(newValueReactionRequest);
      context.setSaveRequest(newValueReactionRequest, localSideEffectListener);
      return reaction.activate().getValue();
    } catch (final ScriptException e) {
      // Script failures are rethrown wrapped in ExpressionRuntimeException, because setValue
      // declares no checked exceptions.
      throw new ExpressionRuntimeException(e);
    } finally {
      context.setCurrentSaveRequest(oldCurrentReactionRequest);
      context.setSaveRequest(oldReactionRequest, localSideEffectListener);
    }
  }

  @Override
  public Value setValueNoExternalWrites(final Value value, Optional<Value[]> indices) {
    // Indices are ignored, so every assignment goes through the same reaction path.
    return setValue(value);
  }

  @Override
  protected ContextReference getAlias(final Referable referable, final AppianScriptContext context, final Type castType, final boolean lockedCastType) {
    // The referable must be a ContextReference, or the cast throws ClassCastException.
    return new BindContextReference((ContextReference) referable, context, castType, lockedCastType, reaction);
  }

  @Override
  public final boolean equals(final Object o) {
    if (!super.equals(o)) {
      return false;
    }
    if (!(o instanceof BindContextReference)) {
      return false;
    }
    final BindContextReference otherLens = (BindContextReference) o;
    return Objects.equals(reaction, otherLens.reaction);
  }

  @Override
  public final int hashCode() {
    return new HashCodeBuilder().appendSuper(super.hashCode()).append(reaction.hashCode()).build();
  }

}
