/*
 * Checked error for a process model that does not exist; each constructor hands its message, cause
 * or both unchanged to AppianException.
 */
package com.torneno.suiteapi.common.exceptions;

/**
 * Thrown when a process model does not exist.
 */
public class InvalidProcessModelException extends AppianException {

  private static final long serialVersionUID = 1L;

  public InvalidProcessModelException() {
    super();
  }

  public InvalidProcessModelException(String message) {
    super(message);
  }

  public InvalidProcessModelException(Throwable cause) {
    super(cause);
  }

  public InvalidProcessModelException(String message, Throwable cause) {
    super(message, cause);
  }
}
