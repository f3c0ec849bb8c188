/*
 * Checked error for a page that does not exist; each constructor hands its message, cause or both
 * straight to AppianException.
 */
package com.torneno.suiteapi.common.exceptions;

/**
 * Thrown when a page does not exist.
 */
public class InvalidPageException extends AppianException {

  private static final long serialVersionUID = 1L;

  public InvalidPageException() {
    super();
  }

  public InvalidPageException(String message) {
    super(message);
  }

  public InvalidPageException(Throwable cause) {
    super(cause);
  }

  public InvalidPageException(String message, Throwable cause) {
    super(message, cause);
  }
}
