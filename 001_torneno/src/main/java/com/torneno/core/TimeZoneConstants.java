package com.torneno.core;

import java.util.TimeZone;

public final class TimeZoneConstants {

  private TimeZoneConstants() {
    //This class should not be instantiated
  }

  public static final TimeZone GMT = TimeZone.getTimeZone("GMT");
  /**
   * Same instance as GMT, so identity checks against either match.
   */
  public static final TimeZone DEFAULT_TZ_ID = GMT;
}
