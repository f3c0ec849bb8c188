/*
 * Supplies one shared Session fixed to the US locale and GMT, which DateWithTimezone.toString()
 * uses when no session is passed. fallback only logs at debug level, with a stack trace, so code
 * that falls back to this session can be traced.
 */
package com.torneno.core.data;

import com.torneno.core.TimeZoneConstants;
import com.torneno.core.expr.portable.common.Session;

import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultSession implements Session {
  private static final Logger LOG = LoggerFactory.getLogger(DefaultSession.class);
  private static final DefaultSession DEFAULT_SESSION = new DefaultSession();
  private static final Locale DEFAULT_LOCALE = java.util.Locale.US;
  private static final TimeZone DEFAULT_TIMEZONE = TimeZoneConstants.GMT;

  private DefaultSession() {
    //singleton
  }

  public static final Session getDefaultSession() {
    return DEFAULT_SESSION;
  }

  @Override
  public java.util.Locale getLocale() {
    return DEFAULT_LOCALE;
  }

  @Override
  public TimeZone getTimeZone() {
    return DEFAULT_TIMEZONE;
  }

  public static void fallback(String message) {
    // A null message adds nothing to the log text; any other message is appended after a space.
    if (message == null) {
      message = "";
    } else {
      message = " " + message;
    }

    if (LOG.isDebugEnabled()) {
      // The Exception is never thrown; it is created only so the log entry carries the caller's
      // stack trace.
      LOG.debug("Using default session (locale en_US in timezone GMT) as fallback." + message, new Exception("Fallback to DefaultSession"));
    }
  }
}
