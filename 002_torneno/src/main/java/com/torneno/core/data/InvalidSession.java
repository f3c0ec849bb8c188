/*
 * Singleton Session whose locale and time-zone accessors both throw a RuntimeException, so any
 * code handed getInvalidSession() fails as soon as it asks for either.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.common.Session;

import java.util.Locale;
import java.util.TimeZone;

public class InvalidSession implements Session {
  private static final InvalidSession INVALID_SESSION = new InvalidSession();

  private InvalidSession() {}

  public static final Session getInvalidSession() {
    return INVALID_SESSION;
  }

  @Override
  public Locale getLocale() {
    throw new RuntimeException("Cannot access Locale in InvalidSession");
  }
  
  @Override
  public TimeZone getTimeZone() {
    throw new RuntimeException("Cannot access TimeZone in InvalidSession");
  }
}
