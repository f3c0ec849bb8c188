package com.torneno.services.inmemory;

import com.torneno.forums.model.ExtendedDiscussionMetadataService;
import com.torneno.suiteapi.portal.BackendTimeZoneSimple;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the engines' services, which are not rebuilt here: a plain in-memory form that
 * lets the server's code run.
 *
 * The discussion engine's metadata service, held in memory: the time zones it was given and the
 * version of their data.
 */
public class InMemoryDiscussionMetadataService extends InMemoryEngineService implements ExtendedDiscussionMetadataService {
  private final Map<String, BackendTimeZoneSimple> timeZones = new ConcurrentHashMap<String, BackendTimeZoneSimple>();
  private volatile String timezoneVersion = "";

  @Override
  public String getTimezoneVersion() {
    return timezoneVersion;
  }

  @Override
  public void setTimezoneVersion(String timezoneVersion) {
    this.timezoneVersion = timezoneVersion;
  }

  @Override
  public void setTimeZone(BackendTimeZoneSimple timeZone) {
    timeZones.put(timeZone.getId(), timeZone);
  }
}
