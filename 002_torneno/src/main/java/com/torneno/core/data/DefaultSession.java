/*
 * Provides one shared session with a fixed US locale and GMT time zone, returned by
 * getDefaultSession, for code that has no session of its own; fallback records each such use in a
 * debug log.
 */
package com.torneno.core.data;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.common.Session;

import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class DefaultSession implements Session {

  private static final Logger LOG = Logger.getLogger(DefaultSession.class);

  private static final DefaultSession DEFAULT_SESSION = new DefaultSession();

  private static final Locale   DEFAULT_LOCALE   = Locale.US;
  private static final TimeZone DEFAULT_TIMEZONE = Constants.GMT;

  /**
   * Private so that DEFAULT_SESSION stays the only instance.
   */
  private DefaultSession() {
    // no instantiation
  }

  public static final Session getDefaultSession() {
    return DEFAULT_SESSION;
  }

  @Override
  public Locale getLocale() {
    return DEFAULT_LOCALE;
  }

  @Override
  public TimeZone getTimeZone() {
    return DEFAULT_TIMEZONE;
  }

  public static void fallback(String message) {
    // A null message becomes empty; otherwise a leading space separates it from the fixed text.
    if (message == null) {
      message = "";
    } else {
      message = " " + message;
    }
    // The Exception is only built when debug logging is on, and it is logged for its stack trace,
    // which shows where the fallback happened.
    if (LOG.isDebugEnabled()) {
      LOG.debug("Using default session (locale en_US in timezone GMT) as fallback." + message, new Exception(
          "Fallback to DefaultSession"));
    }
  }
}
