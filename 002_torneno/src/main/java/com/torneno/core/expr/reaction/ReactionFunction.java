/*
 * The contract for a named external action that ExternalReactionTree looks up by key and calls
 * with its evaluated arguments. The display name defaults to empty. commit and rollback throw
 * UnsupportedOperationException unless an implementation overrides them.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.portable.Value;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

public interface ReactionFunction {

  String getKey();

  default Supplier<Optional<String>> getDisplayNameSupplier(Locale locale) {
    return new Supplier<Optional<String>>() {
      @Override
      public Optional<String> get() {
        return Optional.empty();
      }
    };
  }

  Value activate(Value[] args);

  default void commit(Value[] args, Value result) {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support commit");
  }

  default void rollback(Value[] args, Value result) {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support rollback");
  }

  /**
   * Static, so it can describe any implementation; the provider uses it in its log messages.
   */
  static String toString(ReactionFunction reactionFunction) {
    return "ReactionFunction {" +
        "key='" + reactionFunction.getKey() + '\'' +
        ", class='" + reactionFunction.getClass().getName() + '\'' +
        '}';
  }
}
