package com.torneno.core.expr.reaction;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;

/**
 * A reaction function that needs the context for which it’s being called.
 */
public interface ContextDependentReactionFunction extends ReactionFunction {

  /**
   * Activates the given arguments with the given context
   * 
   * @param args Values to activate
   * @param context The context in which to activate the arguments
   * @return Value of the activated function
   */
  Value activate(Value[] args, AppianScriptContext context);

  /**
   * Activates the given arguments without specifying a context. Not permitted by ContextDependentReactionFunction
   * and should throw an exception. Use activate(args, context) instead
   * 
   * @param args Values to activate
   * @return Value of the activated function
   * @throws UnsupportedOperationException for all implementations of this class
   */
  @Override
  default Value activate(Value[] args) {
    // Context-less calls fail at once instead of running without the context these functions rely
    // on.
    throw new UnsupportedOperationException(
        getClass().getSimpleName() + " does not support activate(args)."
            + "Use activate(args, context) instead.");
  }

}
