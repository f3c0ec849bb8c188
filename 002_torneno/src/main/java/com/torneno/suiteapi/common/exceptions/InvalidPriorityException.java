/*
 * Checked error for a priority outside its allowed range; each constructor hands its message,
 * cause or both straight to AppianException.
 */
package com.torneno.suiteapi.common.exceptions;

/**
 * Thrown when a priority is out of range.
 */
public class InvalidPriorityException extends AppianException {

  private static final long serialVersionUID = 1L;

  public InvalidPriorityException() {
    super();
  }

  public InvalidPriorityException(String message) {
    super(message);
  }

  public InvalidPriorityException(Throwable cause) {
    super(cause);
  }

  public InvalidPriorityException(String message, Throwable cause) {
    super(message, cause);
  }
}
