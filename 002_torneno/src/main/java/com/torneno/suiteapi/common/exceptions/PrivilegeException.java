package com.torneno.suiteapi.common.exceptions;

/**
 * Thrown when the user lacks the privileges an operation needs.
 */
public class PrivilegeException extends AppianException {

  private static final long serialVersionUID = 1L;

  public PrivilegeException() {
    super();
  }

  public PrivilegeException(String message) {
    super(message);
  }

  public PrivilegeException(Throwable cause) {
    super(cause);
  }

  public PrivilegeException(String message, Throwable cause) {
    super(message, cause);
  }
}
