/*
 * Callbacks the evaluation context fires around an external reaction call. Only the success
 * callback must be implemented; all the others do nothing by default.
 */
package com.torneno.core.expr.reaction;

public interface ExternalSideEffectListener {

  default void onExternalSideEffectStart(){}

  default void beforeExternalSideEffectActivation(ReactionKeyWithOptions reactionKeyWithOptions){}

  void onExternalSideEffectSuccess(ExternalSideEffect sideEffect);

  default void onExternalSideEffectFailure(ExternalSideEffect sideEffect){}

   default void onSaveRequest(){};
}
