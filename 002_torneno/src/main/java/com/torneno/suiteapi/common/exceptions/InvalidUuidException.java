/*
 * Checked error for a UUID that no object has; each constructor hands its message, cause or both
 * straight to AppianException.
 */
package com.torneno.suiteapi.common.exceptions;

/**
 * Thrown when no object has the given UUID.
 */
public class InvalidUuidException extends AppianException {

  private static final long serialVersionUID = 1L;

  public InvalidUuidException() {
    super();
  }

  public InvalidUuidException(String message) {
    super(message);
  }

  public InvalidUuidException(Throwable cause) {
    super(cause);
  }

  public InvalidUuidException(String message, Throwable cause) {
    super(message, cause);
  }
}
