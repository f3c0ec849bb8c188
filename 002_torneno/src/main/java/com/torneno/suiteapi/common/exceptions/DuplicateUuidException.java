package com.torneno.suiteapi.common.exceptions;

/**
 * Thrown when an object with the given UUID already exists.
 */
public class DuplicateUuidException extends AppianException {

  private static final long serialVersionUID = 1L;

  public DuplicateUuidException() {
    super();
  }

  public DuplicateUuidException(String message) {
    super(message);
  }

  public DuplicateUuidException(Throwable cause) {
    super(cause);
  }

  public DuplicateUuidException(String message, Throwable cause) {
    super(message, cause);
  }
}
