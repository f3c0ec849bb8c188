package com.torneno.core.expr.exceptions;

/**
 * Carries a checked exception raised while evaluating a function out of an evaluation that may
 * not throw it.
 */
@SuppressWarnings("serial")
public class WrappedEvalException extends UncheckedScriptException {

  public WrappedEvalException(Exception cause) {
    super(cause);
  }
}
