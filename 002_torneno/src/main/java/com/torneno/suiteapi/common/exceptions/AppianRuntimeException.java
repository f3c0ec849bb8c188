package com.torneno.suiteapi.common.exceptions;

import java.util.Locale;

/**
 * The unchecked form of {@link AppianException}: it holds an AppianException that carries the
 * error code and arguments, and renders its messages through it.
 */
public class AppianRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final AppianException appianException;

  public AppianRuntimeException(AppianException appianException) {
    super(appianException.getCause());
    this.appianException = appianException;
  }

  public AppianRuntimeException(ErrorCode errorCode, Object... errorCodeArgs) {
    this(new AppianException(errorCode, errorCodeArgs));
  }

  public AppianRuntimeException(Throwable cause, ErrorCode errorCode, Object... errorCodeArgs) {
    this(new AppianException(errorCode, cause, errorCodeArgs));
  }

  public AppianException toAppianException() {
    return appianException;
  }

  /**
   * True when the wrapped AppianException is of the given class or a subclass of it.
   */
  public boolean isDelegateInstanceOf(Class<? extends AppianException> exceptionClass) {
    return exceptionClass.isInstance(appianException);
  }

  public ErrorCode getErrorCode() {
    return appianException.getErrorCode();
  }

  public String[] getErrorCodeArgumentsAsStringArray(Locale locale) {
    return appianException.getErrorCodeArgumentsAsStringArray(locale);
  }

  @Override
  public String getMessage() {
    return appianException.getMessage();
  }

  @Override
  public String getLocalizedMessage() {
    return appianException.getLocalizedMessage();
  }

  public String getLocalizedMessage(Locale locale) {
    return appianException.getLocalizedMessage(locale);
  }

  public String getLocalizedMessageWithErrorCode(Locale locale) {
    return appianException.getLocalizedMessageWithErrorCode(locale);
  }

  public String getLocalizedTitle(Locale locale) {
    return appianException.getLocalizedTitle(locale);
  }
}
