package com.torneno.process.analytics2.service;

import com.torneno.common.LoadPropertiesSupport;
import com.torneno.common.monitoring.EngineObjectSynchronization;
import com.torneno.globalization.BackendTimeZoneMultiple;
import com.torneno.globalization.TimezoneVersion;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;
import com.torneno.suiteapi.process.analytics2.ReportData;

import java.util.List;

/**
 * The process analytics service as the server itself uses it.
 */
public interface OceanService extends ProcessAnalyticsService, LoadPropertiesSupport {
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
   * Runs the report on its context and filters and returns the page of rows its data asks for;
   * with countAll, the total count holds every row the report matches, not only those of the page.
   */
  ReportResultPageRows getOceanReportPage(ReportData reportData, boolean countAll);
}
