package com.torneno.environments.core;

import com.torneno.core.expr.portable.environment.DateTimeValidator;
import com.torneno.core.expr.portable.environment.WorkingCalendarProvider;
import com.torneno.services.ServiceContext;
import com.google.j2objc.annotations.ObjectiveCName;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time constant validation is unsupported here, and both methods throw. The class only
 * holds a bootstrap locale for subclasses.
 */
public class ClientDateTimeValidator implements DateTimeValidator{

  /**
   * Null until setBootstrapLocale is called.
   */
  private Locale bootstrapLocale;

  @Override
  public DateAndYear getDateAndYearForValidation(String constant, Locale locale, ServiceContext sc, String calendarId,
      WorkingCalendarProvider wcp) throws ParseException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Date getTimeForValidation(String constant, ServiceContext sc, Locale locale, String calendarId) {
    throw new UnsupportedOperationException();
  }

  public void setBootstrapLocale(Locale bootstrapLocale) {
    this.bootstrapLocale = bootstrapLocale;
  }

  /**
   * Sets the Objective-C method name that j2objc gives this getter.
   */
  @ObjectiveCName("bootstrapLocale")
  protected Locale getBootstrapLocale() {
    return bootstrapLocale;
  }
}
