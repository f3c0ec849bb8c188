/*
 * The outcome of activating a reaction: the value it yielded, which is never null, and whether it
 * was triggered. The one-argument constructor substitutes the null-typed value for the yielded
 * value.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.common.base.Preconditions;

public final class ReactionActivationResult {
  private final Value yieldedValue;
  private final boolean triggered;

  public ReactionActivationResult(boolean triggered) {
    this(Type.NULL.nullValue(), triggered);
  }

  public ReactionActivationResult(Value yieldedValue, boolean triggered) {
    Preconditions.checkNotNull(yieldedValue, "The yielded value cannot be null.");
    this.yieldedValue = yieldedValue;
    this.triggered = triggered;
  }

  public boolean isTriggered() {
    return triggered;
  }

  public Value getValue() {
    return yieldedValue;
  }
}
