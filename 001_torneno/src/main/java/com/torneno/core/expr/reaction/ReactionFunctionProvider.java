package com.torneno.core.expr.reaction;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that provides available reaction functions by reaction key.
 */
public final class ReactionFunctionProvider {

  private static final Logger LOG = LoggerFactory.getLogger(ReactionFunctionProvider.class);

  private final Map<String, ReactionFunction> reactions;

  public ReactionFunctionProvider(List<ReactionFunction> reactionFunctions) {
    // Duplicate keys in the list make the constructor throw IllegalStateException, whereas
    // registerReaction replaces silently.
    this.reactions = reactionFunctions.stream()
      .collect(Collectors.toMap(ReactionFunction::getKey, Function.identity()));
  }

  public ReactionFunction getReaction(String reactionName) {
    // Unknown and disabled keys both return null, so callers cannot tell them apart.
    ReactionFunction reactionFunction = reactions.get(reactionName);
    if (reactionFunction != null) {
      // Checked on every lookup, so a function can become available or unavailable without
      // re-registering.
      if (reactionFunction.isEnabled()) {
        return reactionFunction;
      } else {
        return null;
      }
    }
    return null;
  }

  /**
   * Registers the reaction function under its key, replacing any previously registered
   * function with the same key.
   */
  public void registerReaction(ReactionFunction reactionFunction) {
    String key = reactionFunction.getKey();
    ReactionFunction previous = reactions.put(key, reactionFunction);
    // Builds the log message only when INFO logging is on.
    if (LOG.isInfoEnabled()) {
      if (previous == null) {
        LOG.info("Registered " + ReactionFunction.toString(reactionFunction));
      } else {
        LOG.info("Replaced " + ReactionFunction.toString(previous) + " with " + ReactionFunction.toString(reactionFunction));
      }
    }
  }

  /**
   * Unregisters the reaction function with the provided key from the reaction provider
   */
  public void unregisterReaction(String reactionFunctionKey) {
    // An unknown key is ignored.
    reactions.remove(reactionFunctionKey);
  }
}
