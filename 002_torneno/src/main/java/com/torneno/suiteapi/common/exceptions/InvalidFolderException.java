/*
 * Checked error for a folder that does not exist; each constructor hands its message, cause or
 * both straight to AppianException.
 */
package com.torneno.suiteapi.common.exceptions;

/**
 * Thrown when a folder does not exist.
 */
public class InvalidFolderException extends AppianException {

  private static final long serialVersionUID = 1L;

  public InvalidFolderException() {
    super();
  }

  public InvalidFolderException(String message) {
    super(message);
  }

  public InvalidFolderException(Throwable cause) {
    super(cause);
  }

  public InvalidFolderException(String message, Throwable cause) {
    super(message, cause);
  }
}
