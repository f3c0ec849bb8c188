/*
 * A registry of reaction functions keyed by getKey. It is built from a list and can be changed
 * afterwards by registering or unregistering functions. A lookup for an unknown name returns null,
 * which ExternalReactionTree turns into an error.
 */
package com.torneno.core.expr.reaction;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public final class ReactionFunctionProvider {
  private static final Logger LOG = Logger.getLogger(ReactionFunctionProvider.class);

  private final Map<String, ReactionFunction> reactions;

  public ReactionFunctionProvider(List<ReactionFunction> reactionFunctions) {
    // Collectors.toMap throws IllegalStateException if two functions share a key, so the initial
    // list must have unique keys. Later registrations replace an existing entry and only log the
    // replacement.
    reactions = reactionFunctions.stream().collect(
        Collectors.toMap(ReactionFunction::getKey, Function.identity()));
  }

  public ReactionFunction getReaction(String reactionName) {
    return reactions.get(reactionName);
  }

  public void registerReaction(ReactionFunction reactionFunction) {
    ReactionFunction previous = reactions.put(reactionFunction.getKey(), reactionFunction);
    if (previous == null) {
      LOG.info("Registered " + ReactionFunction.toString(reactionFunction));
    } else {
      LOG.info("Replaced " + ReactionFunction.toString(previous)
          + " with " + ReactionFunction.toString(reactionFunction));
    }
  }

  public void unregisterReaction(String reactionFunctionKey) {
    // Removing a key that is not registered does nothing.
    reactions.remove(reactionFunctionKey);
  }
}
