package com.torneno.suiteapi.type.exceptions;

/**
 * Thrown when a type does not exist, or a value does not fit the type asked for. It is unchecked:
 * type lookups run inside methods such as Type.listOf that declare nothing.
 */
public class InvalidTypeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public InvalidTypeException() {
    super();
  }

  public InvalidTypeException(String message) {
    super(message);
  }

  public InvalidTypeException(Throwable cause) {
    super(cause);
  }

  public InvalidTypeException(String message, Throwable cause) {
    super(message, cause);
  }
}
