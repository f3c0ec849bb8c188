/*
 * Wraps a failed save's exception with a source object and a handled flag. The one-argument
 * constructor takes the source from the exception's eval path. Error messages come from the
 * exception, localized to a given locale or the default one. The flag starts false and, with no
 * way to clear it, only ever becomes true.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.SaveOperatorRuntimeException;

import java.util.Locale;

public final class SaveFailedEvent {
  private final SaveOperatorRuntimeException error;
  private final Object errorSource;
  private boolean wasHandled;

  public SaveFailedEvent(SaveOperatorRuntimeException error) {
    this(error, error.getSourceEvalPath());
  }

  public SaveFailedEvent(SaveOperatorRuntimeException error, Object errorSource) {
    this.error = error;
    this.wasHandled = false;
    this.errorSource = errorSource;
  }

  public Object getSource() {
    return this.errorSource;
  }

  public String getErrorMessage(final Locale locale) {
    return error.getLocalizedMessage(locale);
  }

  /**
   * Retrieves the error message of the save using the default locale.
   *
   * @return the localized error message of the Throwable.
   */
  public String getErrorMessage() {
    return error.getLocalizedMessage();
  }

  public void markAsHandled() {
    wasHandled = true;
  }

  public boolean wasHandled() {
    return wasHandled;
  }
}
