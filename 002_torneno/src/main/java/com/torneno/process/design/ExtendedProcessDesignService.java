package com.torneno.process.design;

import com.torneno.common.LoadPropertiesSupport;
import com.torneno.common.monitoring.EngineObjectSynchronization;
import com.torneno.suiteapi.portal.BackendTimeZoneSimple;
import com.torneno.suiteapi.process.ProcessDesignService;

/**
 * The process design service as the server itself uses it.
 */
public interface ExtendedProcessDesignService extends ProcessDesignService, LoadPropertiesSupport {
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

  /**
   * Makes the engine read again the rules and types it is missing.
   */
  void catchupForce();

  /**
   * What the engine holds of the given kinds of objects (e.g. "userCount", "userList"), to be
   * compared with what the server holds.
   */
  EngineObjectSynchronization determineObjectSynchronization(String[] objectKinds);

  /**
   * Tells the engine of users it has not yet seen, as the server's Java side knows them.
   */
  void notifyUsersCreationByJava(String[] usernames);

  /**
   * Makes the members of the group the ones allowed to create process models.
   */
  void activateProcessModelCreatorsGroup(Long groupId);

  /**
   * Makes the members of the group the ones allowed to create quick apps.
   */
  void activateQuickAppCreatorsGroup(Long groupId);

  /**
   * How many users marked each process model as a favorite, in the order of the ids.
   */
  int[] getProcessModelFavoritedCounts(Long[] processModelIds);

  /**
   * Whether each process model may be started offline on mobile devices, in the order of the ids.
   */
  boolean[] checkActionsOfflineEnabled(Long[] processModelIds);
}
