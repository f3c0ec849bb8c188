package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Tree;

/**
 * Creates signals of the various kinds from a {@link SignalBuilder}.
 */
public final class SignalFactory {

  private SignalFactory() {}

  public static Signal newFunction(SignalBuilder builder) {
    return new FunctionSignal(builder);
  }

  public static Signal newRule(SignalBuilder builder) {
    return new RuleSignal(builder);
  }

  public static Signal newSpecialFunction(SignalBuilder builder) {
    return new SpecialFunctionSignal(builder);
  }

  /**
   * If the update's id has a binding in the context, the bound signal chooses the signal type;
   * otherwise a plain FunctionSignal is created.
   */
  public static Signal newExternalEvaluable(SignalBuilder builder) {
    Tree update = builder.getUpdate();
    AppianScriptContext context = builder.getContext();
    Signal binding = context.findBinding(update.getId());
    if(binding == null) {
      return new FunctionSignal(builder);
    }
    // the bound signal decides which kind of signal to create
    AbstractSignal abstractBinding = binding.cast();
    return abstractBinding.newSignalBasedOnBoundSignal(builder);
  }
}
