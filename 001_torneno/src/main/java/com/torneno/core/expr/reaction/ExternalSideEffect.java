package com.torneno.core.expr.reaction;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.PortableHashCodeBuilder;
import com.torneno.core.util.PortablePreconditions;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Bean that contains information about a particular activation of an external side effect.
 */
public final class ExternalSideEffect {
  // Function result -- may be null
  private final Value result;
  // null checked on construction
  private final Value[] args;
  // Indicates the side effect's name, not the current expression
  private final String key;
  /**
   * False only when built through the five-argument constructor with false, as on activation
   * failure.
   */
  private final boolean activatedSuccessfully;
  // run duration of the function activation
  private long timing;
  /**
   * Not part of equals or hashCode.
   */
  private Supplier<Optional<String>> displayNameSupplier;

  public ExternalSideEffect(String key, Supplier<Optional<String>> displayNameSupplier, Value[] args, Value result) {
    // The four-argument form always marks the activation successful.
    this(key, displayNameSupplier, args, result, true);
  }

  public ExternalSideEffect(String key, Supplier<Optional<String>> displayNameSupplier, Value[] args, Value result, boolean activatedSuccessfully) {
    this.displayNameSupplier = displayNameSupplier;
    PortablePreconditions.checkNotNull(args);
    this.key = key;
    // Cloned so later writes to the caller's array don't change this record; the Value elements
    // themselves are shared.
    this.args = args.clone();
    this.result = result;
    this.activatedSuccessfully = activatedSuccessfully;
  }

  /**
   * Returns the key of the {@link ReactionFunction} that was activated.
   */
  public String getKey() {
    return key;
  }

  /**
   * Returns the evaluated arguments bound to the side effect activation (may be empty,
   * never null)
   */
  public Value[] getArgs() {
    // Returns a fresh copy on each call, so callers cannot alter the stored args.
    return this.args.clone();
  }

  /** Returns the result of the activation, or null */
  public Value getResult() {
    return result;
  }

  /** Whether the side-effect was activated successfully */
  public boolean wasActivatedSuccessfully() {
    return activatedSuccessfully;
  }

  /**
   * Returns the run duration of the activation. Returns 0 if the activation was not timed.
   */
  public long getTiming() {
    return timing;
  }

  /**
   * Sets the run duration.
   */
  public void setTiming(long timing) {
    this.timing = timing;
  }

  /**
   * Gets the developer provided display name of the side effect
   */
  public Optional<String> getDisplayName() {
    // Calls the supplier on every call, so the name is resolved when asked for, not when the side
    // effect was recorded.
    return displayNameSupplier.get();
  }

  @Override
  public String toString() {
    return "ExternalSideEffect{" +
        "result=" + result +
        ", args=" + Arrays.toString(args) +
        ", key='" + key + '\'' +
        ", timing=" + timing +
        ", activatedSuccessfully=" + activatedSuccessfully +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ExternalSideEffect that = (ExternalSideEffect) o;
    // Timing is part of equality, so two otherwise identical records with different timings are
    // unequal; the display name is not compared.
    return activatedSuccessfully == that.activatedSuccessfully &&
        timing == that.timing &&
        Objects.equals(result, that.result) &&
        Arrays.equals(args, that.args) &&
        Objects.equals(key, that.key);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields as equals, with args hashed by content.
    return PortableHashCodeBuilder.hash(result, Arrays.hashCode(args), key, timing, activatedSuccessfully);
  }
}
