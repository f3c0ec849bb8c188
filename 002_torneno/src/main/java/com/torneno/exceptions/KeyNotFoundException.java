package com.torneno.exceptions;

/**
 * Thrown when a value has no entry under the key or index asked for.
 */
public class KeyNotFoundException extends Exception {

  private static final long serialVersionUID = 1L;

  public KeyNotFoundException(String message) {
    super(message);
  }

  public KeyNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }
}
