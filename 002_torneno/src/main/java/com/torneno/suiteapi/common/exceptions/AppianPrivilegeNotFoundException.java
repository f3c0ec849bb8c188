package com.torneno.suiteapi.common.exceptions;

/**
 * Thrown when a privilege that an operation looks up does not exist.
 */
public class AppianPrivilegeNotFoundException extends AppianException {

  private static final long serialVersionUID = 1L;

  public AppianPrivilegeNotFoundException(ErrorCode errorCode, Object... errorCodeArgs) {
    super(errorCode, errorCodeArgs);
  }
}
