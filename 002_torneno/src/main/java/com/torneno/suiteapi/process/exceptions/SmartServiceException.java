package com.torneno.suiteapi.process.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

import java.util.Locale;

/**
 * Thrown by a smart service whose work failed, with the message to show to the user (the alert).
 */
public class SmartServiceException extends AppianException {

  private static final long serialVersionUID = 1L;

  private final String alertMessage;

  public SmartServiceException(String alertMessage) {
    super(alertMessage);
    this.alertMessage = alertMessage;
  }

  public SmartServiceException(String alertMessage, Throwable cause) {
    super(alertMessage, cause);
    this.alertMessage = alertMessage;
  }

  /**
   * The message to show the user. The smart service gives it already in the user's language, so
   * the locale does not change it; without one, the cause's message is given.
   */
  public String getAlertMessage(Locale locale) {
    if (alertMessage != null) {
      return alertMessage;
    }
    return getCause() == null ? null : getCause().getMessage();
  }
}
