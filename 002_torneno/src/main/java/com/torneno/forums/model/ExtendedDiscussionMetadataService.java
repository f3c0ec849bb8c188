package com.torneno.forums.model;

import com.torneno.common.LoadPropertiesSupport;
import com.torneno.common.monitoring.EngineObjectSynchronization;
import com.torneno.suiteapi.portal.BackendTimeZoneSimple;

/**
 * The discussion engine's metadata service as the server itself uses it.
 */
public interface ExtendedDiscussionMetadataService extends LoadPropertiesSupport {
  /**
   * The version of the time zone data the engine holds.
   */
  String getTimezoneVersion();

  void setTimezoneVersion(String timezoneVersion);

  /**
   * Gives the engine a time zone, replacing any it holds with the same id.
   */
  void setTimeZone(BackendTimeZoneSimple timeZone);

  /**
   * What the engine holds of the given kinds of objects (e.g. "userCount", "userList"), to be
   * compared with what the server holds.
   */
  EngineObjectSynchronization determineObjectSynchronization(String[] objectKinds);

  /**
   * Tells the engine of users it has not yet seen.
   */
  void notifyUsersCreation(String[] usernames);
}
