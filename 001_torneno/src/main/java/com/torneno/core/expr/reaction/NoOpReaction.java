package com.torneno.core.expr.reaction;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Reaction function that does nothing and yields a null value.
 */
public class NoOpReaction implements ReactionFunction {

  private static final String NO_OP_REACTION_KEY = "no_op";

  @Override
  public String getKey() {
    return NO_OP_REACTION_KEY;
  }

  @Override
  public Value activate(Value[] args) {
    // Ignores its arguments, whatever their count, and always yields a typed null value.
    return Type.NULL.nullValue();
  }
}
