package com.torneno.core.expr.exceptions;

/**
 * An error that is thrown when something is referenced in an invalid parent.
 */
public class InvalidParentException extends RuntimeException {
  /**
   * This is unchecked, and the message is passed through unchanged.
   */
  public InvalidParentException(String message) {
    super(message);
  }
}
