package com.torneno.core.expr.exceptions;

/**
 * An error that is thrown when an SAIL component is created in an illegal location.
 */
public class IllegalSailComponentUseException extends RuntimeException {
  /**
   * This is unchecked, and the message is passed through unchanged.
   */
  public IllegalSailComponentUseException(String message) {
    super(message);
  }
}
