/*
 * Context reference whose assignments are handed to a reaction tree, instead of being stored
 * directly, whenever a save request is present. setValue and setValueNoExternalWrites share that
 * path. Aliases made by getAlias keep the same reaction, and equality and hashing add the reaction
 * to the superclass's identity.
 */
package com.torneno.core.data;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionActivationResult;
import com.torneno.core.expr.reaction.ReactionTree;
import com.torneno.core.util.PortableHashCodeBuilder;

import java.util.Objects;
import java.util.Optional;

public final class BindContextReference extends ContextReference {

  /**
   * Reaction run on each assignment that arrives with a save request; it is shared with every
   * alias.
   */
  private final ReactionTree reaction;

  public BindContextReference(ContextReference referable, AppianScriptContext appianScriptContext, Type castType, boolean lockedCastType,
      ReactionTree reaction) {
    super(referable, appianScriptContext, castType, lockedCastType);
    this.reaction = reaction;
  }

  @Override
  public SetValueResult setValue(Value value, boolean currentSaveRequestNotNullIgnored,
      LocalSideEffectListener localSideEffectListener, SaveRequest saveRequestPassed) {
    // With a save request, the new value is routed through the reaction instead of being set directly
    if (saveRequestPassed != null) {
      try {
        // The save request derives a request for the new value. activate is told whether that
        // request exists and receives it, and the value it returns becomes the result, paired with
        // this reference.
        SaveRequest newValueReactionRequest = saveRequestPassed.onNewAssignValue(value);
        ReactionActivationResult reactionActivationResult = reaction.activate(newValueReactionRequest != null, localSideEffectListener, newValueReactionRequest);
        return new SetValueResult<>(reactionActivationResult.getValue(), this);
      } catch (ScriptException e) {
        // ScriptException is checked, so it is rethrown wrapped to fit the unchecked signature.
        throw new ExpressionRuntimeException(e);
      }
    } else {
      // Without a save request, the plain superclass assignment runs with null passed on as the
      // request.
      return super.setValue(value, currentSaveRequestNotNullIgnored, localSideEffectListener, null);
    }
  }

  @Override
  public SetValueResult setValueNoExternalWrites(Value value, Optional<Value[]> indices,
      boolean currentSaveRequestNotNull, LocalSideEffectListener localSideEffectListener, SaveRequest saveRequest) {
    // The indices are not used. Both write paths end in setValue, so a save request still triggers
    // the reaction.
    return setValue(value, currentSaveRequestNotNull, localSideEffectListener, saveRequest);
  }

  @Override
  protected ContextReference getAlias(Referable referable, AppianScriptContext context, Type aliasCastType,
      boolean lockedCastType) {
    // Passing the reaction on means writes through an alias trigger the same reaction.
    return new BindContextReference((ContextReference) referable, context, aliasCastType, lockedCastType, reaction);
  }

  @Override
  public final boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    if (!(o instanceof BindContextReference)) {
      return false;
    }
    BindContextReference otherLens = (BindContextReference) o;

    // Two references that are equal by the superclass rules still differ if their reactions
    // differ.
    return Objects.equals(reaction, otherLens.reaction);
  }

  @Override
  public final int hashCode() {
    return new PortableHashCodeBuilder()
        .append(super.hashCode())
        .append(reaction.hashCode())
        .hashCode();
  }
}
