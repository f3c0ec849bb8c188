/*
 * Signals a failure while tokenizing an expression, carrying a message, an underlying cause, or
 * both.
 */
package com.torneno.core.expr.exceptions;

/** Exception thrown while tokenizing an expression. */
public class LexException extends AppianScriptException {
  public LexException(Exception cause) {
    super(cause);
  }

  public LexException(String msg) {
    super(msg);
  }

  public LexException(String msg, Exception cause) {
    super(msg, cause);
  }

}
