package com.torneno.suiteapi.common.exceptions;

/**
 * Thrown when an object is not in a state that allows the operation.
 */
public class InvalidStateException extends AppianException {

  private static final long serialVersionUID = 1L;

  public InvalidStateException() {
    super();
  }

  public InvalidStateException(String message) {
    super(message);
  }

  public InvalidStateException(Throwable cause) {
    super(cause);
  }

  public InvalidStateException(String message, Throwable cause) {
    super(message, cause);
  }
}
