package com.torneno.environments.minimal;

import com.torneno.core.Localization;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.util.ExcelDateFormatConverter;
import com.torneno.suiteapi.expression.LocaleDisplayFormat;
import com.ibm.icu.util.TimeZone;

import java.util.Date;
import java.util.Locale;

//Timezones are not supported in the minimal context.

public class MinimalLocalization implements Localization {

  private static final String DEFAULT_DECIMAL = ".";
  private static final String DEFAULT_GROUPING = ",";
  private static final String DEFAULT_DATE_FORMAT = "M/d/yyyy";
  private static final String DEFAULT_TIME_FORMAT = "h:mm A";

  private static final Locale DEFAULT_LOCALE = Locale.US;

  /**
   * Only stored and returned; no format method in this class reads it.
   */
  private boolean artificialAmPm;

  @Override
  public Locale validateLocale(Locale locale) {
    // A null locale falls back to US. Any non-null locale is returned unchanged.
    return (locale == null) ? DEFAULT_LOCALE : locale;
  }

  @Override
  public Locale validateLocale(Session session) {
    // The session is ignored; the result is always US.
    return DEFAULT_LOCALE;
  }

  @Override
  public Locale getBestLocale(Locale locale) {
    // The argument is ignored; the result is always US.
    return DEFAULT_LOCALE;
  }

  @Override
  public String getDate(Locale locale) {
    return DEFAULT_DATE_FORMAT;
  }

  @Override
  public String getTime(Locale locale) {
    return DEFAULT_TIME_FORMAT;
  }

  @Override
  public String getDecimal(Locale locale) {
    return DEFAULT_DECIMAL;
  }

  @Override
  public String getGrouping(Locale locale) {
    return DEFAULT_GROUPING;
  }

  @Override
  public int getGroupingSize(Locale locale) {
    // Grouping size, list separator, time zone and display-format setting all throw
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public String getList(Locale locale) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getTimeZone(Locale locale) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getTimestamp(Locale locale) {
    String defaultTimeZone = "z"; //There is no default usage of TimeZone in minimal evaluation.
    // Example: "M/d/yyyy" + " " + "h:mm A" + "z" gives "M/d/yyyy h:mm Az", with no space before
    // the zone letter.
    String pattern = getDate(locale) + " " + getTime(locale) + defaultTimeZone;
    return pattern;
  }

  @Override
  public void setDisplayFormatsForLocales(LocaleDisplayFormat[] ldfs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setArtificialAmPm(boolean artificialAmPm) {
    this.artificialAmPm = artificialAmPm;
  }

  @Override
  public boolean isArtificialAmPm() {
    return artificialAmPm;
  }

  @Override
  public String excelPatternToDateFormatPattern(
      String excelPattern,
      Locale locale,
      TimeZone timeZone,
      Date fill,
      boolean isTimestampOnDts,
      boolean isSpecKeys) throws NumberFormatException {
    // Delegates entirely to the converter; a NumberFormatException from it reaches the caller.
    return ExcelDateFormatConverter.excelPatternToDateFormatPattern(
        excelPattern,
        locale,
        timeZone,
        fill,
        isTimestampOnDts,
        isSpecKeys
    );
  }
}
