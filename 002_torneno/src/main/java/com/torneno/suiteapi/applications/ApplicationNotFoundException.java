/*
 * Offers the four usual constructor forms, each passing its arguments straight to the matching
 * AppianException constructor. ApplicationService.getApplicationByUuid declares it.
 */
package com.torneno.suiteapi.applications;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Thrown when no application has the uuid asked for.
 */
public class ApplicationNotFoundException extends AppianException {

  /**
   * A fixed serialization version id.
   */
  private static final long serialVersionUID = 1L;

  public ApplicationNotFoundException() {
    super();
  }

  public ApplicationNotFoundException(String message) {
    super(message);
  }

  public ApplicationNotFoundException(Throwable cause) {
    super(cause);
  }

  public ApplicationNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }
}
