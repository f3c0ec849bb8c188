package com.torneno.core.expr.portable;

import com.torneno.core.expr.portable.common.Session;

import java.sql.Timestamp;
import java.text.Format;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats and parses dates and times for the evaluation environment, which supplies the
 * implementation.
 */
public interface PortableDateTimeFormatter {

  /**
   * Formats a date already shifted into the local time of the reader.
   */
  String formatLocalDateTime(String formatString, Locale locale, Date localDateTime);

  String formatLocalTimestamp(String formatString, Locale locale, Timestamp localTimestamp);

  Date parseDate(String formatString, Session session, String dateTimeString);

  default ZoneId timeZoneId(TimeZone timeZone) {
    return timeZone.toZoneId();
  }

  /**
   * Formats the instant of the timestamp with a format that carries its own zone, such as
   * JsonContext's ISO 8601 formats.
   */
  default String formatInstantTimestamp(Format format, Timestamp timestamp) {
    return format.format(timestamp.toInstant());
  }
}
