package com.torneno.security.authz;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * The current user may not run an action.
 */
public class AuthorizationException extends AppianException {
  private static final long serialVersionUID = 1L;

  public AuthorizationException(String message) {
    super(message);
  }
}
