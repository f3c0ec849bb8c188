/*
 * Exception for a variable id that could not be dereferenced. The constructors that take an id
 * build the message from it. Whenever a cause is present, getMessage returns the cause's message
 * instead. The cause-only constructor leaves the id null.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.AppianScriptException;

/**
 * Thrown when a variable cannot be dereferenced. If a cause is present, its message is reported instead.
 */
public class InvalidVariableDereferenceException extends AppianScriptException {

  private Id id;
  private String message;

  public InvalidVariableDereferenceException(Id id) {
    super("Could not dereference variable '" + id.toString(true) + "'");
    this.id = id;
    message = getMessage();
  }

  public InvalidVariableDereferenceException(Exception e) {
    super(e);
  }

  public InvalidVariableDereferenceException(Id id, Exception e) {
    super("Could not dereference variable '" + id.toString(true) + "'", e);
    this.id = id;
    message = getMessage();
  }

  @Override
  public String getMessage() {
    // The cause's message takes priority, so the message built from the id is used only when there
    // is no cause.
    if (this.getCause() != null) {
      return this.getCause().getMessage();
    }
    if (message == null) {
      message = "Could not dereference variable '" + id.toString(true) + "'";
    }
    return message;
  }

  public Id getInvalidVariable() {
    return id;
  }
}
