package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Thrown when content would be moved into itself or one of its own descendants.
 */
public class IllegalRecursionException extends AppianException {

  private static final long serialVersionUID = 1L;

  public IllegalRecursionException() {
    super();
  }

  public IllegalRecursionException(String message) {
    super(message);
  }

  public IllegalRecursionException(Throwable cause) {
    super(cause);
  }

  public IllegalRecursionException(String message, Throwable cause) {
    super(message, cause);
  }
}
