package com.torneno.process.execution.service;

import com.torneno.globalization.BackendTimeZoneMultiple;
import com.torneno.globalization.TimezoneVersion;
import com.torneno.suiteapi.process.ProcessExecutionService;

import java.util.List;

/**
 * The process execution service as the server itself uses it.
 */
public interface ExtendedProcessExecutionService extends ProcessExecutionService {
  /**
   * The version of the time zone data each execution server holds.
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
