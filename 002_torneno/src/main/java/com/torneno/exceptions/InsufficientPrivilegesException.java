package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Locale;

public class InsufficientPrivilegesException extends AppianException {
  private static final long serialVersionUID = 1L;

  private final String username;
  private final Object targetObjectIdentifier;

  /**
   * @deprecated Use a constructor taking an {@link ErrorCode} instead.
   */
  @Deprecated
  public InsufficientPrivilegesException() {
    // The cast selects the (String, Throwable) constructor.
    this(null, (Throwable) null);
  }
  
  /**
   * @deprecated Use a constructor taking an {@link ErrorCode} instead.
   */
  @Deprecated
  public InsufficientPrivilegesException(String message) {
    this(message, (Throwable) null);
  }
  
  /**
   * @deprecated Use a constructor taking an {@link ErrorCode} instead.
   */
  @Deprecated
  public InsufficientPrivilegesException(Throwable t) {
    // The message is left empty rather than null when only a cause is given.
    this("", t);
  }

  /**
   * @deprecated Use a constructor taking an {@link ErrorCode} instead.
   */
  @Deprecated
  public InsufficientPrivilegesException(String message, Throwable t) {
    // The deprecated constructors leave username and target null, which toString shows as
    // "null=>null".
    super(message, t);
    this.username = null;
    this.targetObjectIdentifier = null;
  }

  /**
   * Use this version in order to attach some relevant info, but the Exception is not a result of a cascading failure
   * of some sort.
   */
  public InsufficientPrivilegesException(String username, Object targetObjectIdentifier, ErrorCode errorCode, Object... errorCodeArgs) {
    // The cause is passed as null.
    this(username, targetObjectIdentifier, null, errorCode, errorCodeArgs);
  }

  /**
   * Use this version in order to attach some relevant info and, optionally, the Throwable that arises from another
   * exception occurring further down the call stack.
   */
  public InsufficientPrivilegesException(String username, Object targetObjectIdentifier, Throwable cause, ErrorCode errorCode, Object... errorCodeArgs) {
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
    // Always rendered in Locale.US whatever the user's locale, e.g.
    // "InsufficientPrivilegesException[user1=>42]: ...".
    return this.getClass().getSimpleName() + "[" + username + "=>" + targetObjectIdentifier + "]: " + getLocalizedMessageWithErrorCode(Locale.US);
  }
}
