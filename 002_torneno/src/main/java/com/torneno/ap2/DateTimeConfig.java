package com.torneno.ap2;

import java.text.DateFormat;

/**
 * The DateFormat styles in which dates and times are shown to users.
 */
public final class DateTimeConfig {

  public static final int DATE_DISPLAY_FORMAT = DateFormat.SHORT;
  public static final int TIME_DISPLAY_FORMAT = DateFormat.SHORT;
  /**
   * A calendar date is written out with its month name.
   */
  public static final int CALENDAR_DATE_DISPLAY_FORMAT = DateFormat.MEDIUM;

  private DateTimeConfig() {
  }
}
