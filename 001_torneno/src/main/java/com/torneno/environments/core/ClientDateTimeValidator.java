package com.torneno.environments.core;

import com.torneno.core.expr.portable.environment.DateTimeValidator;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.environment.WorkingCalendarProvider;
import com.torneno.services.ServiceContext;
import com.google.j2objc.annotations.ObjectiveCName;

import java.sql.Time;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads a date or a time as the user entered it, in the date or time format of the user's locale.
 * The whole text must match the format, and no field may overflow (2/30/2020 is no date); the year
 * is given as entered, so the caller can tell a year out of its range. The class also holds a
 * bootstrap locale for subclasses.
 */
public class ClientDateTimeValidator implements DateTimeValidator{

  /**
   * Dates and times are read as GMT, the zone that date and time values are kept in.
   */
  private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

  /**
   * Null until setBootstrapLocale is called.
   */
  private Locale bootstrapLocale;

  /**
   * @throws ParseException when the text is no date in the locale's date format
   */
  @Override
  public DateAndYear getDateAndYearForValidation(String constant, Locale locale, ServiceContext sc, String calendarId,
      WorkingCalendarProvider wcp) throws ParseException {
    Date date = parse(constant, EvaluationEnvironment.getLocalization().getDate(locale), locale);
    Calendar calendar = Calendar.getInstance(GMT, locale);
    calendar.setTime(date);
    return new DateAndYear(new java.sql.Date(date.getTime()), calendar.get(Calendar.YEAR));
  }

  /**
   * Null when the text is no time in the locale's time format.
   */
  @Override
  public Date getTimeForValidation(String constant, ServiceContext sc, Locale locale, String calendarId) {
    try {
      return new Time(parse(constant, EvaluationEnvironment.getLocalization().getTime(locale), locale).getTime());
    } catch (ParseException e) {
      return null;
    }
  }

  private static Date parse(String constant, String pattern, Locale locale) throws ParseException {
    String text = constant.trim();
    SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
    format.setLenient(false);
    format.setTimeZone(GMT);
    ParsePosition position = new ParsePosition(0);
    Date date = format.parse(text, position);
    // Text left over after the format (such as a time after a date) makes the whole text invalid.
    if (date == null || position.getIndex() < text.length()) {
      throw new ParseException(constant, Math.max(position.getErrorIndex(), position.getIndex()));
    }
    return date;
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
