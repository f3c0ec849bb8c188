package com.torneno.core.expr.exceptions;

/**
 * Thrown when attempting to create, parse, or search for functions.
 */
public class ScriptException extends Exception {

  /**
   * This is a checked exception, so callers must declare or handle it.
   */
  public ScriptException(String msg) {
    super(msg);
  }

  public ScriptException(Throwable cause) {
    super(cause);
  }

  public ScriptException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
