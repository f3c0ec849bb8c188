package com.torneno.core.expr;

import com.torneno.core.expr.reaction.ExternalSideEffect;

/**
 * Receives notifications about external side effects and save requests.
 */
public interface HasExternalSideEffects {

  /**
   * The success and failure callbacks receive the effect itself, so implementers can tell which
   * effect ended.
   */
  void onNewExternalSideEffectStart();

  void onExternalSideEffectSuccess(ExternalSideEffect externalSideEffect);

  void onExternalSideEffectFailure(ExternalSideEffect externalSideEffect);

  void onSaveRequest();
}
