package com.torneno.util;

import java.util.TimeZone;

/**
 * Time zone lookups for the server side.
 */
public final class TimeZoneUtils {

  public static final TimeZone GMT = ImmutableTimeZone.GMT;

  private TimeZoneUtils() {
  }

  /**
   * The time zone with the given id, or GMT when the id is null, empty or unknown.
   */
  public static TimeZone getTimeZoneOrGMT(String id) {
    return ImmutableTimeZone.getTimeZoneOrGMT(id);
  }
}
