package com.torneno.suiteapi.common.exceptions;

/**
 * Thrown when a user does not exist or cannot be used. It is unchecked: user id lookups run inside
 * casts and storage conversions that declare nothing.
 */
public class InvalidUserException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public InvalidUserException() {
    super();
  }

  public InvalidUserException(String message) {
    super(message);
  }

  public InvalidUserException(Throwable cause) {
    super(cause);
  }

  public InvalidUserException(String message, Throwable cause) {
    super(message, cause);
  }
}
