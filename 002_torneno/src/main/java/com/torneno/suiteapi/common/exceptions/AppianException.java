package com.torneno.suiteapi.common.exceptions;

import java.util.Locale;

/**
 * A checked exception that carries an {@link ErrorCode} and the arguments of its message. The
 * message is rendered from the code's resource bundle in the requested locale; an exception made
 * from a plain message and no code renders that message.
 */
public class AppianException extends Exception {

  private static final long serialVersionUID = 1L;

  private static final Object[] NO_ARGS = new Object[0];

  private final ErrorCode errorCode;
  private final Object[] errorCodeArgs;

  public AppianException() {
    this((String) null);
  }

  public AppianException(String message) {
    super(message);
    this.errorCode = null;
    this.errorCodeArgs = NO_ARGS;
  }

  public AppianException(Throwable cause) {
    this(cause == null ? null : cause.toString(), cause);
  }

  public AppianException(String message, Throwable cause) {
    super(message, cause);
    this.errorCode = null;
    this.errorCodeArgs = NO_ARGS;
  }

  public AppianException(ErrorCode errorCode, Object... errorCodeArgs) {
    this(errorCode, null, errorCodeArgs);
  }

  public AppianException(ErrorCode errorCode, Throwable cause, Object... errorCodeArgs) {
    super(cause);
    this.errorCode = errorCode;
    this.errorCodeArgs = errorCodeArgs == null ? NO_ARGS : errorCodeArgs;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  /**
   * The arguments of the error code's message; subclasses may compute them for the locale.
   */
  protected Object[] getErrorCodeArguments(Locale locale) {
    return errorCodeArgs;
  }

  public String[] getErrorCodeArgumentsAsStringArray(Locale locale) {
    Object[] args = getErrorCodeArguments(locale);
    String[] strings = new String[args.length];
    for (int i = 0; i < args.length; i++) {
      strings[i] = args[i] == null ? null : args[i].toString();
    }
    return strings;
  }

  @Override
  public String getMessage() {
    return getLocalizedMessage(Locale.US);
  }

  @Override
  public String getLocalizedMessage() {
    return getLocalizedMessage(Locale.getDefault());
  }

  public String getLocalizedMessage(Locale locale) {
    if (errorCode == null) {
      return super.getMessage();
    }
    return errorCode.getMessage(new LocaleFormatter(locale), getErrorCodeArguments(locale));
  }

  public String getLocalizedMessageWithErrorCode(Locale locale) {
    if (errorCode == null) {
      return super.getMessage();
    }
    return errorCode.getMessageWithCode(new LocaleFormatter(locale), getErrorCodeArguments(locale));
  }

  public String getLocalizedTitle(Locale locale) {
    LocaleFormatter formatter = new LocaleFormatter(locale);
    if (errorCode == null) {
      return formatter.getDefaultTitle();
    }
    return errorCode.getTitle(formatter, getErrorCodeArguments(locale));
  }
}
