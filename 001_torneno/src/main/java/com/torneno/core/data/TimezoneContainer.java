package com.torneno.core.data;

import java.util.TimeZone;

/**
 * A date or time value that carries its own time zone.
 */
public interface TimezoneContainer {

  /**
   * @return the time zone, or null when the value has none
   */
  TimeZone getTimeZone();

  /**
   * @return the raw offset of the time zone from GMT, as TimeZone.getRawOffset gives it
   */
  int getMinutesOffset();
}
