package com.torneno.process.execution.service;

import com.torneno.common.LoadPropertiesSupport;
import com.torneno.common.monitoring.EngineObjectSynchronization;
import com.torneno.globalization.BackendTimeZoneMultiple;
import com.torneno.globalization.TimezoneVersion;
import com.torneno.suiteapi.process.ProcessExecutionService;

import java.util.List;

/**
 * The process execution service as the server itself uses it.
 */
public interface ExtendedProcessExecutionService extends ProcessExecutionService, LoadPropertiesSupport {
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

  /**
   * What each server holds of the given kinds of objects, one entry a server chained through
   * getNext.
   */
  EngineObjectSynchronization determineObjectSynchronization(String[] objectKinds);

  /**
   * Tells the server with the shard id of users it has not yet seen.
   */
  void notifyUsersCreationByShardId(int shardId, String[] usernames);

  /**
   * Makes the server with the shard id read again the rules and types it is missing.
   */
  void catchupForce(int shardId);
}
