package com.torneno.suiteapi.common.exceptions;

/**
 * Thrown when a version of an object does not exist.
 */
public class InvalidVersionException extends AppianException {

  private static final long serialVersionUID = 1L;

  public InvalidVersionException() {
    super();
  }

  public InvalidVersionException(String message) {
    super(message);
  }

  public InvalidVersionException(Throwable cause) {
    super(cause);
  }

  public InvalidVersionException(String message, Throwable cause) {
    super(message, cause);
  }
}
