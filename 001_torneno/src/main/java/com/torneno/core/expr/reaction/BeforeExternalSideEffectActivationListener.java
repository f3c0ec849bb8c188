package com.torneno.core.expr.reaction;

/**
 * Told just before an external reaction is activated, with the key of the reaction.
 */
@FunctionalInterface
public interface BeforeExternalSideEffectActivationListener {

  void beforeExternalSideEffectActivation(ReactionKeyWithOptions reactionKeyWithOptions);
}
