package com.torneno.suiteapi.portal;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * The time zone settings of the site: the time zone used where a user has chosen none.
 */
public class SiteTimeZoneSettings implements Serializable {
  private static final long serialVersionUID = 1L;

  private TimeZone primaryTimeZone;

  public TimeZone getPrimaryTimeZone() {
    return primaryTimeZone;
  }

  public void setPrimaryTimeZone(TimeZone primaryTimeZone) {
    this.primaryTimeZone = primaryTimeZone;
  }
}
