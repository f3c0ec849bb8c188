package com.torneno.services;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds the locale, time zone and calendar of a service context; subclasses say whose context it
 * is through {@link #getIdentity()}. A new context uses the JVM's default locale, GMT and the
 * default calendar (null).
 */
public abstract class AbstractServiceContext implements ServiceContext {
  private Locale locale = Locale.getDefault();
  private TimeZone timeZone = TimeZone.getTimeZone("GMT");
  private String calendarId;

  /**
   * The name of the identity's user.
   */
  @Override
  public String getName() {
    return getIdentity() == null ? null : getIdentity().getIdentity();
  }

  @Override
  public Locale getLocale() {
    return locale;
  }

  @Override
  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  @Override
  public TimeZone getTimeZone() {
    return timeZone;
  }

  @Override
  public void setTimeZone(TimeZone timeZone) {
    this.timeZone = timeZone;
  }

  @Override
  public String getCalendarID() {
    return calendarId;
  }

  @Override
  public void setCalendarID(String calendarId) {
    this.calendarId = calendarId;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[name=" + getName() + ", locale=" + locale + ", timeZone=" + (timeZone == null ? null : timeZone.getID()) + "]";
  }
}
