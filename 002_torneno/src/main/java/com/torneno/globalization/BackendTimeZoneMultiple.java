package com.torneno.globalization;

import com.torneno.suiteapi.portal.BackendTimeZoneSimple;

import java.util.List;

/**
 * A time zone to be given to some of the servers of an engine that runs as several servers.
 */
public class BackendTimeZoneMultiple {
  private final BackendTimeZoneSimple timeZone;
  private final List<Integer> serverIds;

  public BackendTimeZoneMultiple(BackendTimeZoneSimple timeZone, List<Integer> serverIds) {
    this.timeZone = timeZone;
    this.serverIds = serverIds;
  }

  public BackendTimeZoneSimple getTimeZone() {
    return timeZone;
  }

  public List<Integer> getServerIds() {
    return serverIds;
  }
}
