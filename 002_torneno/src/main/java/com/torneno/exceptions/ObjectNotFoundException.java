package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Locale;

/**
 * An exception that is thrown when code expects to find an object given a particular object identifier (typically an
 * ID), but no such object exists in the system. This exception captures the invalid identifier and a reason code.
 * 
 *
 */
public class ObjectNotFoundException extends com.torneno.suiteapi.common.exceptions.AppianException {

  /**
   * The identifier is stored as given and may be null.
   */
  private final Object invalidIdentifier;

  public ObjectNotFoundException(Object invalidIdentifier, ErrorCode error, Object... errorArgs) {
    super(error, errorArgs);
    this.invalidIdentifier = invalidIdentifier;
  }

  public ObjectNotFoundException(Object invalidIdentifier, Throwable cause, ErrorCode error, Object... errorArgs) {
    super(error, cause, errorArgs);
    this.invalidIdentifier = invalidIdentifier;
  }

  public Object getInvalidIdentifier() {
    return invalidIdentifier;
  }
  
  @Override
  public String toString() {
    // Always rendered in Locale.US, e.g. "ObjectNotFoundException[42]: ...".
    return this.getClass().getSimpleName() + "[" + invalidIdentifier + "]: " + getLocalizedMessageWithErrorCode(Locale.US);
  }
}
