package com.torneno.globalization;

/**
 * The version of the time zone data one server of an engine holds.
 */
public class TimezoneVersion {
  private final int serverId;
  private String timezoneVersion;

  public TimezoneVersion(int serverId, String timezoneVersion) {
    this.serverId = serverId;
    this.timezoneVersion = timezoneVersion;
  }

  public int getServerId() {
    return serverId;
  }

  public String getTimezoneVersion() {
    return timezoneVersion;
  }

  public void setTimezoneVersion(String timezoneVersion) {
    this.timezoneVersion = timezoneVersion;
  }
}
