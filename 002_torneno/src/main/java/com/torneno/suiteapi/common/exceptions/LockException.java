package com.torneno.suiteapi.common.exceptions;

/**
 * Thrown when an object is locked by someone else.
 */
public class LockException extends AppianException {

  private static final long serialVersionUID = 1L;

  public LockException() {
    super();
  }

  public LockException(String message) {
    super(message);
  }

  public LockException(Throwable cause) {
    super(cause);
  }

  public LockException(String message, Throwable cause) {
    super(message, cause);
  }
}
