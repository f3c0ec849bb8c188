package com.torneno.forums.model;

import com.torneno.suiteapi.portal.BackendTimeZoneSimple;

/**
 * The discussion engine's metadata service as the server itself uses it.
 */
public interface ExtendedDiscussionMetadataService {
  /**
   * The version of the time zone data the engine holds.
   */
  String getTimezoneVersion();

  void setTimezoneVersion(String timezoneVersion);

  /**
   * Gives the engine a time zone, replacing any it holds with the same id.
   */
  void setTimeZone(BackendTimeZoneSimple timeZone);
}
