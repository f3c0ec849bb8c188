package com.torneno.process.analytics2.service;

import com.torneno.globalization.BackendTimeZoneMultiple;
import com.torneno.globalization.TimezoneVersion;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;

import java.util.List;

/**
 * The process analytics service as the server itself uses it.
 */
public interface OceanService extends ProcessAnalyticsService {
  /**
   * The version of the time zone data each analytics server holds.
   */
  TimezoneVersion[] getTimezoneVersion();

  /**
   * Records the version of the time zone data on the servers with the ids.
   */
  void setTimezoneVersion(String timezoneVersion, List<Integer> serverIds);

  /**
   * Gives the time zone to the servers it names.
   */
  void setTimeZone(BackendTimeZoneMultiple timeZone);
}
