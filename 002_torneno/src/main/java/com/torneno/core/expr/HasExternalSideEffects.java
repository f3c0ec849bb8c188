package com.torneno.core.expr;

import com.torneno.core.expr.reaction.ExternalSideEffect;
import com.torneno.core.expr.reaction.ExternalSideEffectListener;
import com.torneno.core.expr.reaction.ReactionKeyWithOptions;

/**
 * Defines the possible side effects that can change the state of the rule input
 *
 */

public interface HasExternalSideEffects {

  /**
   * This is called to notify the context that a new and top level ExternalSideEffect has been requested
   * so that we can reset things for proper validation.
   */
  void onNewExternalSideEffectStart();

  /**
   * Prevalidation of a given ExternalSideEffect ( one that has just been added to the events list, but not yet activated yet).
   * See {@link ExternalSideEffectListener#beforeExternalSideEffectActivation} for more details on prevalidation.
   */
  void beforeExternalSideEffectActivation(ReactionKeyWithOptions keyWithOptions);
  
  /**
   * When a side effect successfully activates.
   */
  void onExternalSideEffectSuccess(ExternalSideEffect externalSideEffect);
  
  /**
   * When a side effect unsuccessfully activates.
   */
  void onExternalSideEffectFailure(ExternalSideEffect externalSideEffect);
  
  /**
   * When an attempt to save something within the rule input whose value is within the safe-fields list for that rule is made.
   * Note that this call will be made BEFORE the save is actually processed (analogous to {@link #beforeExternalSideEffectActivation} ).
   * So that any subsequent calculations relying on the state can do so with the "old" value of the rule input.
   */
  void onSaveRequest();

  /**
   * Add listener to the context which will be notified of events involving ExternalSideEffects.
   * The listener's callbacks will progress in ascending order of {@link ExternalSideEffectListener#getRank() listener rank}.
   */
  void addExternalSideEffectListener(ExternalSideEffectListener listener);

  /**
   * Removes listener from this context
   */
  void removeExternalSideEffectListener(ExternalSideEffectListener listener);
}
