package com.torneno.suiteapi.process.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Thrown when an activity class parameter cannot be found or is not valid.
 */
public class InvalidActivityClassParameterException extends AppianException {

  private static final long serialVersionUID = 1L;

  public InvalidActivityClassParameterException() {
    super();
  }

  public InvalidActivityClassParameterException(String message) {
    super(message);
  }

  public InvalidActivityClassParameterException(String message, Throwable cause) {
    super(message, cause);
  }
}
