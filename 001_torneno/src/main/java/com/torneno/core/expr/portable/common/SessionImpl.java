/*
 * Holds a locale and a time zone set once at construction and returns them unchanged. Either may
 * be null, and toString copes with that.
 */
package com.torneno.core.expr.portable.common;

import java.util.Locale;
import java.util.TimeZone;

/**
 * A session with a fixed locale and time zone.
 */
public class SessionImpl implements Session {
  private final Locale locale;
  private final TimeZone timeZone;

  public SessionImpl(Locale locale, TimeZone timeZone) {
    this.locale = locale;
    this.timeZone = timeZone;
  }

  @Override
  public Locale getLocale() {
    return locale;
  }

  @Override
  public TimeZone getTimeZone() {
    return timeZone;
  }

  @Override
  public String toString() {
    // getID prints a short id such as "UTC" rather than TimeZone's long default text, and the null
    // check stops toString from throwing when no zone was given.
    return "[locale=" + locale + ", timeZone=" + (timeZone == null ? null : timeZone.getID()) + "]";
  }
}
