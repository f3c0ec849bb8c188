/*
 * A record of one external reaction call: its key, argument values, result, success flag, a
 * display-name supplier and a mutable timing. ExternalReactionTree builds one for the success
 * notification and one for the failure notification. All fields except timing are fixed at
 * construction.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.portable.Value;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Supplier;

public final class ExternalSideEffect {
  private final Value result;
  private final Value[] args;
  private final String key;
  private final boolean activatedSuccessfully;
  /**
   * Neither constructor sets this, so it stays 0 until setTiming is called. It takes part in
   * equals and hashCode.
   */
  private long timing;
  private Supplier<Optional<String>> displayNameSupplier;

  public ExternalSideEffect(String key, Supplier<Optional<String>> displayNameSupplier, Value[] args, Value result) {
    // Shorthand for a successful activation.
    this(key, displayNameSupplier, args, result, true);
  }

  public ExternalSideEffect(String key, Supplier<Optional<String>> displayNameSupplier, Value[] args, Value result, boolean activatedSuccessfully) {
    this.displayNameSupplier = displayNameSupplier;
    Preconditions.checkNotNull(args);
    this.key = key;
    // The array is copied on the way in, and getArgs copies it again on the way out, so callers
    // cannot change the stored list. The Value elements themselves are shared, not copied.
    this.args = args.clone();
    this.result = result;
    this.activatedSuccessfully = activatedSuccessfully;
  }

  public String getKey() {
    return key;
  }

  public Value[] getArgs() {
    return args.clone();
  }

  public Value getResult() {
    return result;
  }

  public boolean wasActivatedSuccessfully() {
    return activatedSuccessfully;
  }

  public long getTiming() {
    return timing;
  }

  public void setTiming(long timing) {
    this.timing = timing;
  }

  public Optional<String> getDisplayName() {
    // The supplier is invoked on every call; its result is not cached.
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
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ExternalSideEffect that = (ExternalSideEffect) o;
    // The display-name supplier is left out of both equality and hashing. Timing is included, so
    // two records that differ only in timing are unequal.
    return activatedSuccessfully == that.activatedSuccessfully &&
        timing == that.timing &&
        Objects.equal(result, that.result) &&
        Arrays.equals(args, that.args) &&
        Objects.equal(key, that.key);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(result, Arrays.hashCode(args), key, timing, activatedSuccessfully);
  }
}
