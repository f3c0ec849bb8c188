package com.torneno.core.expr.reaction;

import com.torneno.core.expr.portable.Value;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Function that creates side effects when activating them; used to implement
 * the external side effects. This interface only specifies
 * <strong><em>how to</em></strong> perform side-effects -- when to activate
 * side-effects is dependent on the expression of the external reaction tree.
 */
public interface ReactionFunction {

  /**
   * Gets the registered name for this reaction.
   */
  String getKey();

  /**
   * Gets a supplier of the translated display name of the side effect. The optional will
   * provide a display name if there is one. The caller provides the Locale so that the
   * display name can be translated.
   */
  default Supplier<Optional<String>> getDisplayNameSupplier(Locale locale) {
    // By default there is no display name, so the supplier always yields an empty Optional.
    return () -> Optional.empty();
  }

  /**
   * Performs the corresponding side effect, and returns some result.
   *
   * @param args all evaluated arguments to invoke the function; !NULL {@code args}
   * @return a non-null value; !NULL result
   * @throws RuntimeException an exception may be thrown if the function was unable to activate
   * or activate normally
   */
  Value activate(Value[] args);

  /**
   * Commits the changes made during the activation.
   *
   * @param args The arguments for the function.
   * @param result The result of the function.
   */
  default void commit(Value[] args, Value result) {
    // Commit and rollback throw by default; a function that supports either must override it.
    throw new UnsupportedOperationException(this.getClass().getSimpleName() + " does not support commit");
  }

  /**
   * Rolls back the changes that were made during the activation.
   *
   * @param args The arguments for the function.
   * @param result The result of the function.
   */
  default void rollback(Value[] args, Value result) {
    throw new UnsupportedOperationException(this.getClass().getSimpleName() + " does not support rollback");
  }

  /**
   * Format used in provider logs, e.g. ReactionFunction {key='no_op',
   * class='com.torneno.core.expr.reaction.NoOpReaction'}.
   */
  static String toString(ReactionFunction reactionFunction) {
    return "ReactionFunction {key='" + reactionFunction.getKey() + "', class='" + reactionFunction.getClass().getName() + "'}";
  }

  /**
   * The provider treats a disabled function as if it were not registered.
   */
  default boolean isEnabled() {
    return true;
  }
}
