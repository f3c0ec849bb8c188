/*
 * Script exception for a variable id that could not be found. The constructors that take an id
 * build the message from it, while the cause-only constructor leaves the id null. getMessage
 * prefers any cause's message.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.AppianScriptException;

/**
 * Thrown when a variable cannot be found. If a cause is present, its message is reported instead.
 */
public class InvalidVariableScriptException extends AppianScriptException {

  private Id id;
  private String message;

  public InvalidVariableScriptException(Id id) {
    super("Could not find variable '" + id.toString(true) + "'");
    this.id = id;
    message = getMessage();
  }

  public InvalidVariableScriptException(Exception e) {
    super(e);
  }

  public InvalidVariableScriptException(Id id, Exception e) {
    super("Could not find variable '" + id.toString(true) + "'", e);
    this.id = id;
    message = getMessage();
  }

  @Override
  public String getMessage() {
    // With a cause present, this returns the cause's message, so the text passed to super is not
    // what callers see.
    if (this.getCause() != null) {
      return this.getCause().getMessage();
    }
    if (message == null) {
      message = "Could not find variable '" + id.toString(true) + "'";
    }
    return message;
  }

  public Id getInvalidVariable() {
    return id;
  }
}
