/*
 * Parses a date string written against an Excel-style format pattern, using the session's locale
 * and time zone. parseFormattedDate calls parseDate with the DTS flag off first and retries with
 * it on only if that throws ParseException; a second failure is wrapped in a RuntimeException.
 * parseDate takes its feature toggles from the script context's expression environment when the
 * session is one, otherwise from the global evaluation environment, and passes them to the pattern
 * converter.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.configuration.EvaluatorFeatureToggles;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.environment.EvaluatorFeatureTogglesProvider;
import com.torneno.core.util.ExcelDateFormatConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class DateTimeFormatterUtils {
  private DateTimeFormatterUtils() {}

  private static Date parseDate(
      Session session, boolean isDts, String format, String formattedDate, TimeZone tz)
      throws ParseException {
    EvaluatorFeatureTogglesProvider featureTogglesProvider =
        session instanceof AppianScriptContext
            ? ((AppianScriptContext) session)
                .getExpressionEnvironment()
                .getEvaluatorFeatureTogglesProvider()
            : EvaluationEnvironment.getEvaluatorFeatureTogglesProvider();
    EvaluatorFeatureToggles featureToggles = featureTogglesProvider.getFeatureToggles();
    // Convert the Excel-style pattern into a SimpleDateFormat pattern
    String newpattern =
        ExcelDateFormatConverter.excelPatternToDateFormatPattern(
            format, session.getLocale(), tz, new Date(0), isDts, true, featureToggles);
    // A fresh SimpleDateFormat is built on each call because instances are not thread-safe. parse
    // reads from the start of the string and accepts text left over after a match.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(newpattern, session.getLocale());
    simpleDateFormat.setTimeZone(session.getTimeZone());
    return simpleDateFormat.parse(formattedDate);
  }

  /**
   * @throws RuntimeException
   */
  public static Date parseFormattedDate(String format, Session session, String formattedDate) {
    TimeZone timeZone = session.getTimeZone();
    Date date;
    try {
      // try without DTS first, then with DTS
      date = parseDate(session, false, format, formattedDate, timeZone);
    } catch (ParseException e) {
      try {
        date = parseDate(session, true, format, formattedDate, timeZone);
      } catch (ParseException e1) {
        throw new RuntimeException(e1);
      }
    }

    return date;
  }
}
