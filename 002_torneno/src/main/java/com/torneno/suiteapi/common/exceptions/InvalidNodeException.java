/*
 * Checked error for a process node that does not exist; each constructor hands its message, cause
 * or both straight to AppianException.
 */
package com.torneno.suiteapi.common.exceptions;

/**
 * Thrown when a process node does not exist.
 */
public class InvalidNodeException extends AppianException {

  private static final long serialVersionUID = 1L;

  public InvalidNodeException() {
    super();
  }

  public InvalidNodeException(String message) {
    super(message);
  }

  public InvalidNodeException(Throwable cause) {
    super(cause);
  }

  public InvalidNodeException(String message, Throwable cause) {
    super(message, cause);
  }
}
