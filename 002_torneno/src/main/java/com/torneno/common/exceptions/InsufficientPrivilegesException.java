/*
 * Carries the username and target object identifier alongside the error code, so callers can see
 * who lacked privileges on what. The second constructor also passes a cause to the superclass.
 */
package com.torneno.common.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Locale;

public class InsufficientPrivilegesException extends AppianException {
  private final String username;
  private final Object targetObjectIdentifier;

  public InsufficientPrivilegesException(String username, Object targetObjectIdentifier, ErrorCode errorCode,
      Object... errorCodeArgs) {
    super(errorCode, errorCodeArgs);
    this.username = username;
    this.targetObjectIdentifier = targetObjectIdentifier;
  }

  public InsufficientPrivilegesException(String username, Object targetObjectIdentifier, Throwable cause,
      ErrorCode errorCode, Object... errorCodeArgs) {
    super(errorCode, cause, errorCodeArgs);
    this.username = username;
    this.targetObjectIdentifier = targetObjectIdentifier;
  }

  public String getUsername() {
    return username;
  }

  public Object getTargetIdentifier() {
    return targetObjectIdentifier;
  }

  @Override
  public String toString() {
    // The message is always rendered in Locale.US, whatever the default locale. For example, user
    // "u1" and identifier 42 give "InsufficientPrivilegesException[u1=>42]: " followed by that
    // message.
    return getClass().getSimpleName() + "[" + username + "=>" + targetObjectIdentifier + "]: "
        + getLocalizedMessageWithErrorCode(Locale.US);
  }
}
