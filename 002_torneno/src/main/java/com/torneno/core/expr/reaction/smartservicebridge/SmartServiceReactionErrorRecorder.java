/*
 * Collects errors reported by smart-service bridge reactions and hands them over on save.
 * Activation reports failures inside its result dictionary, so each successfully activated side
 * effect's result is checked for a non-true "success" flag and its "error" entry is kept.
 * onSaveRequest passes every error collected so far to the handler as an array.
 */
package com.torneno.core.expr.reaction.smartservicebridge;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ExternalSideEffect;
import com.torneno.core.expr.reaction.ExternalSideEffectListener;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

public class SmartServiceReactionErrorRecorder implements ExternalSideEffectListener {
  private final Consumer<Dictionary[]> handler;
  private final List<Dictionary> errors = new LinkedList<>();

  public SmartServiceReactionErrorRecorder(final Consumer<Dictionary[]> handler) {
    this.handler = handler;
  }

  @Override
  public void onExternalSideEffectSuccess(final ExternalSideEffect sideEffect) {
    if (!sideEffect.wasActivatedSuccessfully()) {
      return;
    }

    final Value<?> resultValue = sideEffect.getResult();
    if (resultValue != null && resultValue.getValue() instanceof Dictionary) {
      final Value success = ((Dictionary) resultValue.getValue()).getValue(SmartServiceBridgeReaction.SUCCESS_DICTIONARY_KEY);
      if (!success.isNull() && !Type.BOOLEAN_TRUE.equals(success.getValue())) {
        // A failed result without an "error" entry adds nothing.
        final Object errorDetails = ((Dictionary) sideEffect.getResult().getValue()).get(SmartServiceBridgeReaction.ERROR_DICTIONARY_KEY);
        if (errorDetails == null) {
          return;
        }
        ((List) errors).add(((Value) errorDetails).getValue());
      }
    }
  }

  @Override
  public void onSaveRequest() {
    // The handler gets a new array, which is empty when no error has been recorded.
    handler.accept(errors.stream().toArray(Dictionary[]::new));
  }
}
