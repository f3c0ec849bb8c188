package com.torneno.common.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Locale;

/**
 * Exception indicating that a requested object was not found. This may be due to an invalid identifier for that object.
 */
public class ObjectNotFoundException extends AppianException {
  /**
   * The identifier that failed to resolve. It is kept as an Object so any key type can be
   * reported.
   */
  private final Object invalidIdentifier;

  public ObjectNotFoundException(Object invalidIdentifier, ErrorCode errorCode, Object... errorCodeArgs) {
    super(errorCode, errorCodeArgs);
    this.invalidIdentifier = invalidIdentifier;
  }

  public ObjectNotFoundException(Object invalidIdentifier, Throwable cause, ErrorCode errorCode, Object... errorCodeArgs) {
    super(errorCode, cause, errorCodeArgs);
    this.invalidIdentifier = invalidIdentifier;
  }

  public Object getInvalidIdentifier() {
    return invalidIdentifier;
  }

  @Override
  public String toString() {
    // The format is "Name[identifier]: message", with the message always rendered in Locale.US.
    return getClass().getSimpleName() + "[" + invalidIdentifier + "]: " + getLocalizedMessageWithErrorCode(Locale.US);
  }
}
