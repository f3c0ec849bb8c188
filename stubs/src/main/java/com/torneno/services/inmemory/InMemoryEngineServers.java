package com.torneno.services.inmemory;

import com.torneno.common.monitoring.EngineObjectSynchronization;
import com.torneno.globalization.BackendTimeZoneMultiple;
import com.torneno.globalization.TimezoneVersion;
import com.torneno.process.analytics2.service.OceanService;
import com.torneno.process.analytics2.service.ReportResultPageRows;
import com.torneno.process.execution.service.ExtendedProcessExecutionService;
import com.torneno.suiteapi.portal.BackendTimeZoneSimple;
import com.torneno.suiteapi.process.analytics2.ProcessReport;
import com.torneno.suiteapi.process.analytics2.ReportData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the engines' services, which are not rebuilt here: a plain in-memory form that
 * lets the server's code run.
 *
 * The service of an engine that runs as several numbered servers (process execution, process
 * analytics), held in memory: each server's time zones, the version of their data and the users
 * it was told of. The servers hold no types or rules, no reports and no processes.
 */
public class InMemoryEngineServers extends InMemoryEngineService implements ExtendedProcessExecutionService, OceanService {
  private final TimezoneVersion[] timezoneVersions;
  private final Map<Integer, Map<String, BackendTimeZoneSimple>> timeZones = new HashMap<Integer, Map<String, BackendTimeZoneSimple>>();
  private final Map<Integer, Set<String>> users = new HashMap<Integer, Set<String>>();

  public InMemoryEngineServers(int numberOfServers) {
    timezoneVersions = new TimezoneVersion[numberOfServers];
    for (int serverId = 0; serverId < numberOfServers; serverId++) {
      timezoneVersions[serverId] = new TimezoneVersion(serverId, "");
      timeZones.put(serverId, new HashMap<String, BackendTimeZoneSimple>());
      users.put(serverId, new TreeSet<String>());
    }
  }

  @Override
  public synchronized TimezoneVersion[] getTimezoneVersion() {
    TimezoneVersion[] copy = new TimezoneVersion[timezoneVersions.length];
    for (int i = 0; i < copy.length; i++) {
      copy[i] = new TimezoneVersion(timezoneVersions[i].getServerId(), timezoneVersions[i].getTimezoneVersion());
    }
    return copy;
  }

  @Override
  public synchronized void setTimezoneVersion(String timezoneVersion, List<Integer> serverIds) {
    for (Integer serverId : serverIds) {
      timezoneVersions[serverId].setTimezoneVersion(timezoneVersion);
    }
  }

  @Override
  public synchronized void setTimeZone(BackendTimeZoneMultiple timeZone) {
    for (Integer serverId : timeZone.getServerIds()) {
      timeZones.get(serverId).put(timeZone.getTimeZone().getId(), timeZone.getTimeZone());
    }
  }

  @Override
  public synchronized void notifyUsersCreationByShardId(int shardId, String[] usernames) {
    users.get(shardId).addAll(Arrays.asList(usernames));
  }

  /**
   * Nothing is missing here: the servers hold no types or rules.
   */
  @Override
  public void catchupForce(int shardId) {
  }

  /**
   * None: the servers hold no reports.
   */
  @Override
  public ProcessReport getProcessReport(long reportId) {
    return null;
  }

  /**
   * An empty page: the servers hold no processes, so a report matches no rows.
   */
  @Override
  public ReportResultPageRows getOceanReportPage(ReportData reportData, boolean countAll) {
    return new ReportResultPageRows();
  }

  /**
   * One entry a server, from the first, chained through getNext.
   */
  @Override
  public synchronized EngineObjectSynchronization determineObjectSynchronization(String[] objectKinds) {
    EngineObjectSynchronization first = null;
    EngineObjectSynchronization last = null;
    for (int shardId = 0; shardId < timezoneVersions.length; shardId++) {
      EngineObjectSynchronization server = new EngineObjectSynchronization();
      Set<String> serverUsers = users.get(shardId);
      server.setShardId(shardId);
      server.setSupported(objectKinds);
      server.setUserCount(serverUsers.size());
      server.setUserList(serverUsers.toArray(new String[serverUsers.size()]));
      server.setTypeList(new int[0]);
      server.setRuleList(new String[0]);
      if (last == null) {
        first = server;
      } else {
        last.setNext(server);
      }
      last = server;
    }
    return first;
  }
}
