package com.torneno.process.design;

import com.torneno.suiteapi.portal.BackendTimeZoneSimple;
import com.torneno.suiteapi.process.ProcessDesignService;

/**
 * The process design service as the server itself uses it.
 */
public interface ExtendedProcessDesignService extends ProcessDesignService {
  /**
   * The version of the time zone data the design engine holds.
   */
  String getTimezoneVersion();

  void setTimezoneVersion(String timezoneVersion);

  /**
   * Gives the engine a time zone, replacing any it holds with the same id.
   */
  void setTimeZone(BackendTimeZoneSimple timeZone);

  /**
   * Releases the process models the user holds locked for editing.
   */
  void unlockProcessModels(String username);
}
