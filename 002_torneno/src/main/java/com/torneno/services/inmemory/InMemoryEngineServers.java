package com.torneno.services.inmemory;

import com.torneno.globalization.BackendTimeZoneMultiple;
import com.torneno.globalization.TimezoneVersion;
import com.torneno.process.analytics2.service.OceanService;
import com.torneno.process.execution.service.ExtendedProcessExecutionService;
import com.torneno.suiteapi.portal.BackendTimeZoneSimple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The service of an engine that runs as several numbered servers (process execution, process
 * analytics), held in memory: each server's time zones and the version of their data.
 */
public class InMemoryEngineServers implements ExtendedProcessExecutionService, OceanService {
  private final TimezoneVersion[] timezoneVersions;
  private final Map<Integer, Map<String, BackendTimeZoneSimple>> timeZones = new HashMap<Integer, Map<String, BackendTimeZoneSimple>>();

  public InMemoryEngineServers(int numberOfServers) {
    timezoneVersions = new TimezoneVersion[numberOfServers];
    for (int serverId = 0; serverId < numberOfServers; serverId++) {
      timezoneVersions[serverId] = new TimezoneVersion(serverId, "");
      timeZones.put(serverId, new HashMap<String, BackendTimeZoneSimple>());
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
}
