package com.torneno.suiteapi.personalization;

import java.util.TimeZone;

/**
 * A user with the settings of the user's profile, such as the time zone the user works in.
 */
public class UserProfile extends User {
  /** Sorts pages of profiles by user name. */
  public static final int SORT_BY_USERNAME = 0;

  private TimeZone timeZone;

  public TimeZone getTimeZone() {
    return timeZone;
  }

  public void setTimeZone(TimeZone timeZone) {
    this.timeZone = timeZone;
  }
}
