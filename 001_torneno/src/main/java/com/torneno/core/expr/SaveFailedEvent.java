package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.SaveOperatorRuntimeException;

import java.util.Locale;

/**
 * Details on a save that failed, providing access to the error message and
 * source of failure. Also provides a mechanism for allowing callers to report
 * that the event was handled in some way.
 */
public final class SaveFailedEvent {
  private final SaveOperatorRuntimeException error;
  private final Object errorSource;
  /**
   * Starts false and only ever becomes true.
   */
  private boolean wasHandled;

  public SaveFailedEvent(SaveOperatorRuntimeException error) {
    // The source is the failing save's eval path as reported by the exception.
    this(error, error.getSourceEvalPath());
  }

  public SaveFailedEvent(SaveOperatorRuntimeException error, Object errorSource) {
    this.error = error;
    this.wasHandled = false;
    this.errorSource = errorSource;
  }

  /**
   * Returns an object identifying the location of the save that failed
   */
  public Object getSource() {
    return this.errorSource;
  }

  public String getErrorMessage(Locale locale) {
    return this.error.getLocalizedMessage(locale);
  }

  /**
   * Returns the error message using the default {@link Locale}
   */
  public String getErrorMessage() {
	  return this.error.getLocalizedMessage();
  }

  /**
   * Repeated calls have the same effect as one.
   */
  public void markAsHandled() {
    this.wasHandled = true;
  }

  public boolean wasHandled() {
    return this.wasHandled;
  }
}
