package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Thrown when the content is locked by another user than the one changing it.
 */
public class NotLockOwnerException extends AppianException {

  private static final long serialVersionUID = 1L;

  public NotLockOwnerException() {
    super();
  }

  public NotLockOwnerException(String message) {
    super(message);
  }

  public NotLockOwnerException(Throwable cause) {
    super(cause);
  }

  public NotLockOwnerException(String message, Throwable cause) {
    super(message, cause);
  }
}
