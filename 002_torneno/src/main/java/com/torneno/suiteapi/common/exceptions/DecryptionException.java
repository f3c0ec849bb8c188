/*
 * Unchecked error for a failed decryption, built either from a cause or from an error code with
 * its arguments.
 */
package com.torneno.suiteapi.common.exceptions;

/**
 * Thrown when a value cannot be decrypted.
 */
public class DecryptionException extends AppianRuntimeException {

  private static final long serialVersionUID = 1L;

  public DecryptionException(Throwable cause) {
    // The cause must not be null; a null message from it becomes the text "null" through
    // String.valueOf.
    super(cause, ErrorCode.CRYPTOGRAPHER_INVALID_DECRYPTION, String.valueOf(cause.getMessage()));
  }

  public DecryptionException(ErrorCode errorCode, Object... errorCodeArgs) {
    super(errorCode, errorCodeArgs);
  }
}
