/*
 * Unchecked error for a failed encryption, built either from a cause or from an error code with
 * its arguments.
 */
package com.torneno.suiteapi.common.exceptions;

/**
 * Thrown when a value cannot be encrypted.
 */
public class EncryptionException extends AppianRuntimeException {

  private static final long serialVersionUID = 1L;

  public EncryptionException(Throwable cause) {
    // The cause must not be null; a null message from it becomes the text "null" through
    // String.valueOf.
    super(cause, ErrorCode.CRYPTOGRAPHER_INVALID_ENCRYPTION, String.valueOf(cause.getMessage()));
  }

  public EncryptionException(ErrorCode errorCode, Object... errorCodeArgs) {
    super(errorCode, errorCodeArgs);
  }
}
