package com.torneno.kougar.mapper.exceptions;

/**
 * A call to an engine failed with an exception the called method does not declare; the cause is
 * that exception.
 */
public class UndeclaredException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public UndeclaredException(String message, Throwable cause) {
    super(message, cause);
  }
}
