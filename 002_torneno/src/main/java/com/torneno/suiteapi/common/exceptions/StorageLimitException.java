/*
 * Checked error for a store that would pass the storage limit; each constructor hands its message,
 * cause or both straight to AppianException.
 */
package com.torneno.suiteapi.common.exceptions;

/**
 * Thrown when storing would exceed the storage limit.
 */
public class StorageLimitException extends AppianException {

  private static final long serialVersionUID = 1L;

  public StorageLimitException() {
    super();
  }

  public StorageLimitException(String message) {
    super(message);
  }

  public StorageLimitException(Throwable cause) {
    super(cause);
  }

  public StorageLimitException(String message, Throwable cause) {
    super(message, cause);
  }
}
