package com.torneno.core.expr.reaction;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.PortablePreconditions;

/**
 * Result from activating a reaction, containing a value yielded as the result
 * of the activation, and an indication of whether the reaction was actually
 * activated or not.
 */
public final class ReactionActivationResult {


  private final Value yieldedValue;
  private final boolean triggered;

  /**
   * Constructor to be used when no value is yielded from a
   * reaction activation result.
   *
   * @param triggered a boolean specifying whether the
   * reaction was triggered or not
   */
  public ReactionActivationResult(boolean triggered) {
    // Uses a typed null value, so getValue never returns Java null.
    this(Type.NULL.nullValue(), triggered);
  }

  /**
   * Constructor to be used when a value is yielded from a
   * reaction activation result.
   *
   * @param yieldedValue a non-null value
   * @param triggered a boolean specifying whether the
   * reaction was triggered or not
   */
  public ReactionActivationResult(Value yieldedValue, boolean triggered) {
    // Rejects Java null; a typed null value is accepted.
    PortablePreconditions.checkNotNull(yieldedValue, "The yielded value cannot be null.");
    this.yieldedValue = yieldedValue;
    this.triggered = triggered;
  }

  /**
   * Returns a boolean specifying whether the reaction was actually
   * triggered or not.
   *
   * @return {@code true} if the reaction was triggered
   */
  public boolean isTriggered() {
    return triggered;
  }

  /**
   * Returns a non-null value resulting from activation of a
   * reaction.
   *
   * @return a non-null value (can be a null value)
   */
  public Value getValue() {
    return yieldedValue;
  }

}
