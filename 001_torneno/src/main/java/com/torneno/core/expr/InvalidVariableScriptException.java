/*
 * Signals that a variable could not be found, carrying its Id and a message that equals and
 * hashCode compare; a cause's message takes precedence in getMessage.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.AppianScriptException;

public final class InvalidVariableScriptException extends AppianScriptException {
  private Id id;
  private String message;

  public InvalidVariableScriptException(Id id) {
    super("Could not find variable '" + id.toString(true) + "'");
    this.id = id;
    this.message = getMessage();
  }

  public InvalidVariableScriptException(Exception e) {
    super(e);
  }

  public InvalidVariableScriptException(Id id, Exception e) {
    super("Could not find variable '" + id.toString(true) + "'", e);
    this.id = id;
    // Because a cause is present here, the stored message is the cause's message, not the built
    // "Could not find variable" text.
    this.message = getMessage();
  }

  @Override
  public String getMessage() {
    if (getCause() != null) {
      return getCause().getMessage();
    }

    if (message == null) {
      message = "Could not find variable '" + id.toString(true) + "'";
    }

    return message;
  }

  public Id getInvalidVariable() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof InvalidVariableScriptException)) {
      return false;
    }

    InvalidVariableScriptException other = (InvalidVariableScriptException) o;

    // Ids match when both are null or equal; messages are compared the same way before the
    // superclass check.
    if ((id != other.id) && (id == null || !id.equals(other.id))) {
      return false;
    }

    if ((message != other.message) && (message == null || !message.equals(other.message))) {
      return false;
    }

    return super.equals(o);
  }

  @Override
  public int hashCode() {
    int hashCode = 0;

    if (id != null) {
      hashCode = id.hashCode();
    }

    if (message != null) {
      hashCode *= 7;
      hashCode += message.hashCode();
    }

    return hashCode;
  }
}
