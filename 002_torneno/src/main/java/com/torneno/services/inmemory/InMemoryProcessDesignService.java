package com.torneno.services.inmemory;

import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.portal.BackendTimeZoneSimple;
import com.torneno.suiteapi.process.ActivityClassSchema;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.exceptions.InvalidActivityClassSchemaException;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process design engine's service, held in memory: the time zones it was given, the version
 * of their data. Process models are not designed here, so none is ever locked for editing, and no
 * process model or activity class schema is found.
 */
public class InMemoryProcessDesignService implements ExtendedProcessDesignService {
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

  @Override
  public void unlockProcessModels(String username) {
    // no process model is locked here
  }

  @Override
  public ProcessModel getProcessModel(Long id) throws InvalidProcessModelException {
    throw new InvalidProcessModelException("No process model has the id " + id);
  }

  @Override
  public Long[] getProcessModelIdsByUuids(String[] uuids) {
    return new Long[uuids.length];
  }

  @Override
  public ActivityClassSchema getActivityClassSchema(Long id) throws InvalidActivityClassSchemaException {
    throw new InvalidActivityClassSchemaException("No activity class schema has the id " + id);
  }

  @Override
  public ResultList getACInstanceIdsForLocalIds(String[] localIds) {
    Integer[] resultCodes = new Integer[localIds.length];
    Arrays.fill(resultCodes, Integer.valueOf(0));
    return new ResultList(new Long[localIds.length], resultCodes);
  }
}
