package com.torneno.util;

import java.util.Date;

/**
 * Normalizes java dates and times in GMT, on top of the engine's own date and time rules.
 */
public final class DateTimeUtils {

  private DateTimeUtils() {
  }

  /**
   * @return the midnight, GMT, that begins the day of the date
   */
  public static java.sql.Date normalizeDate(Date date) {
    return new java.sql.Date(com.torneno.core.expr.portable.common.DateTimeUtils.normalizeDate(date.getTime()));
  }

  /**
   * @return the milliseconds since the midnight, GMT, that begins the day of the time
   */
  public static int normalizeTime(long time) {
    return com.torneno.core.expr.portable.common.DateTimeUtils.normalizeTime(time);
  }

  /**
   * @return the time rounded to the nearest 10 milliseconds
   */
  public static long roundToHundredthMillisecond(long time) {
    return com.torneno.core.expr.portable.common.DateTimeUtils.roundToHundredthMillisecond(time);
  }
}
