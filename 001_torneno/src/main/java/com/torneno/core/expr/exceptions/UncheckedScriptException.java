package com.torneno.core.expr.exceptions;

/**
 * Carries a checked {@link ScriptException}, or another failure, through code that may not throw
 * it. The cause is always set: a message alone is wrapped in a ScriptException, so callers can
 * unwrap the cause.
 */
@SuppressWarnings("serial")
public class UncheckedScriptException extends RuntimeException {

  public UncheckedScriptException(String message) {
    this(new ScriptException(message));
  }

  public UncheckedScriptException(Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
