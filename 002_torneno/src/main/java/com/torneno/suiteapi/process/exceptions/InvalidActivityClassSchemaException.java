package com.torneno.suiteapi.process.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Thrown when an activity class schema cannot be found or is not valid.
 */
public class InvalidActivityClassSchemaException extends AppianException {

  private static final long serialVersionUID = 1L;

  public InvalidActivityClassSchemaException() {
    super();
  }

  public InvalidActivityClassSchemaException(String message) {
    super(message);
  }

  public InvalidActivityClassSchemaException(String message, Throwable cause) {
    super(message, cause);
  }
}
