/*
 * Error that carries a dictionary of variable bindings upward through throws rather than return
 * values, so code further up the call stack can catch it and read them.
 */
package com.torneno.core.expr.exceptions;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.SignalError;
import com.torneno.core.expr.portable.Value;

/**
 * Signal that carries variable bindings back to the code that catches it.
 */
public class ReturnVariableBindingsSignal extends SignalError {

  private final Value<ImmutableDictionary> variableBindings;

  public ReturnVariableBindingsSignal(Value<ImmutableDictionary> variableBindings) {
    this.variableBindings = variableBindings;
  }

  public static void signal(Value<ImmutableDictionary> variableBindings) {
    // Always throws, so this method never returns normally.
    throw new ReturnVariableBindingsSignal(variableBindings);
  }

  public Value<ImmutableDictionary> getVariableBindings() {
    return variableBindings;
  }
}
