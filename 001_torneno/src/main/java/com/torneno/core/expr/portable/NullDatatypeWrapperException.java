package com.torneno.core.expr.portable;

/**
 * Thrown by a datatype lookup that finds an entry for the name but no datatype in it.
 */
public class NullDatatypeWrapperException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public NullDatatypeWrapperException(String message) {
    super(message);
  }
}
