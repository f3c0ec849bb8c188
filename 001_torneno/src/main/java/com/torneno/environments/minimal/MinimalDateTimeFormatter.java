/*
 * Formats dates and timestamps with a SimpleDateFormat built on each call from the given pattern
 * and locale. Parsing is delegated to DateTimeFormatterUtils together with the session.
 */
package com.torneno.environments.minimal;

import com.torneno.core.expr.portable.DateTimeFormatterUtils;
import com.torneno.core.expr.portable.PortableDateTimeFormatter;
import com.torneno.core.expr.portable.common.Session;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MinimalDateTimeFormatter implements PortableDateTimeFormatter {

  @Override
  public String formatLocalDateTime(String formatString, Locale locale, Date localDateTime) {
    // A fresh formatter per call, since SimpleDateFormat keeps mutable state, and an invalid
    // pattern throws IllegalArgumentException here.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatString, locale);
    return simpleDateFormat.format(localDateTime);
  }

  @Override
  public String formatLocalTimestamp(String formatString, Locale locale, Timestamp localTimestamp) {
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatString, locale);
    // The Timestamp is formatted as a Date, so precision beyond milliseconds is not shown.
    return simpleDateFormat.format(localTimestamp);
  }

  @Override
  public Date parseDate(String formatString, Session session, String dateTimeString) {
    return DateTimeFormatterUtils.parseFormattedDate(formatString, session, dateTimeString);
  }
}
