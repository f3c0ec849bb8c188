package com.torneno.core.type;

/**
 * Extend this for specific type exceptions.
 */
public class TypeException extends IllegalArgumentException {
  /**
   * Unchecked, and caught by any catch of IllegalArgumentException.
   */
  public TypeException(String message, Throwable t) {
    super(message, t);
  }

  public TypeException(String message) {
    super(message);
  }
}
