package com.torneno.core.expr.portable.common;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The locale and time zone under which values are formatted, parsed and cast.
 */
public interface Session {
  Locale getLocale();

  TimeZone getTimeZone();
}
