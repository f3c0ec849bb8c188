/*
 * Unchecked exception for a variable id that could not be found. Its message is built from the id
 * on first request and cached, whether or not a cause was given.
 */
package com.torneno.core.expr;

public class InvalidVariableException extends IllegalArgumentException {

  private final Id id;
  private String message;

  public InvalidVariableException(Id id) {
    this.id = id;
  }

  public InvalidVariableException(Id id, Exception e) {
    super(e);
    this.id = id;
  }

  @Override
  public String getMessage() {
    if (message == null) {
      message = "Could not find variable '" + id.toString(true) + "'";
    }
    return message;
  }

  public Id getInvalidVariable() {
    return id;
  }
}
