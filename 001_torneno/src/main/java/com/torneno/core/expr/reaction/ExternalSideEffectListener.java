package com.torneno.core.expr.reaction;

/**
 * Only the success callback must be implemented; start, failure and save-request callbacks default
 * to doing nothing.
 */
public interface ExternalSideEffectListener {

  /**
   * Called when a new external side effect activation starts.
   */
  default void onExternalSideEffectStart() { }

  /**
   * Called after an external side effect was activated successfully.
   *
   * @param sideEffect bean of information about the particular function activation
   */
  void onExternalSideEffectSuccess(ExternalSideEffect sideEffect);

  /**
   * Called when an external side effect fails.
   *
   * @param sideEffect bean of information about the particular function activation
   */
  default void onExternalSideEffectFailure(ExternalSideEffect sideEffect) { }

  /**
   * Called on a save request.
   */
  default void onSaveRequest() { }

}
