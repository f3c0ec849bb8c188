package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Thrown when the name of the content is not unique enough where it is stored.
 */
public class InsufficientNameUniquenessException extends AppianException {

  private static final long serialVersionUID = 1L;

  public InsufficientNameUniquenessException() {
    super();
  }

  public InsufficientNameUniquenessException(String message) {
    super(message);
  }

  public InsufficientNameUniquenessException(Throwable cause) {
    super(cause);
  }

  public InsufficientNameUniquenessException(String message, Throwable cause) {
    super(message, cause);
  }
}
