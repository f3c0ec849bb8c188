package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Thrown when no content has the given id, or the content is not of the expected kind.
 */
public class InvalidContentException extends AppianException {

  private static final long serialVersionUID = 1L;

  public InvalidContentException() {
    super();
  }

  public InvalidContentException(String message) {
    super(message);
  }

  public InvalidContentException(Throwable cause) {
    super(cause);
  }

  public InvalidContentException(String message, Throwable cause) {
    super(message, cause);
  }
}
