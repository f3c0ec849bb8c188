package com.torneno.services.inmemory;

import com.torneno.common.config.ConfigObjectRepository;
import com.torneno.process.admin.LoadSmartNodeACSchemas;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.portal.BackendTimeZoneSimple;
import com.torneno.suiteapi.process.ActivityClassSchema;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.exceptions.InvalidActivityClassSchemaException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the engines' services, which are not rebuilt here: a plain in-memory form that
 * lets the server's code run.
 *
 * The process design engine's service, held in memory: the time zones it was given and the
 * version of their data, and the groups of process model and quick app creators. Its activity
 * class schemas are those of the smart services configuration object. No process model is
 * designed here, so none is found or locked for editing.
 */
public class InMemoryProcessDesignService extends InMemoryEngineService implements ExtendedProcessDesignService {
  private final Map<String, BackendTimeZoneSimple> timeZones = new ConcurrentHashMap<String, BackendTimeZoneSimple>();
  private volatile String timezoneVersion = "";
  private volatile Long processModelCreatorsGroupId;
  private volatile Long quickAppCreatorsGroupId;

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

  /**
   * Nothing is missing here: the engine holds no types or rules.
   */
  @Override
  public void catchupForce() {
  }

  @Override
  public void notifyUsersCreationByJava(String[] usernames) {
    notifyUsersCreation(usernames);
  }

  @Override
  public void activateProcessModelCreatorsGroup(Long groupId) {
    processModelCreatorsGroupId = groupId;
  }

  @Override
  public void activateQuickAppCreatorsGroup(Long groupId) {
    quickAppCreatorsGroupId = groupId;
  }

  public Long getProcessModelCreatorsGroupId() {
    return processModelCreatorsGroupId;
  }

  public Long getQuickAppCreatorsGroupId() {
    return quickAppCreatorsGroupId;
  }

  /**
   * No process model is designed here, so none is anyone's favorite.
   */
  @Override
  public int[] getProcessModelFavoritedCounts(Long[] processModelIds) {
    return new int[processModelIds.length];
  }

  /**
   * No process model is designed here, so none may be started offline.
   */
  @Override
  public boolean[] checkActionsOfflineEnabled(Long[] processModelIds) {
    return new boolean[processModelIds.length];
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
    for (ActivityClassSchema schema : schemas().getAcSchemas()) {
      if (id != null && id.equals(schema.getId())) {
        return schema;
      }
    }
    throw new InvalidActivityClassSchemaException("No activity class schema has the id " + id);
  }

  @Override
  public ResultList getACInstanceIdsForLocalIds(String[] localIds) {
    Long[] ids = new Long[localIds.length];
    Integer[] resultCodes = new Integer[localIds.length];
    LoadSmartNodeACSchemas schemas = schemas();
    for (int i = 0; i < localIds.length; i++) {
      ActivityClassSchema schema = schemas.getAcSchema(localIds[i]);
      ids[i] = schema == null ? null : schema.getId();
      resultCodes[i] = schema == null ? 0 : 1;
    }
    return new ResultList(ids, resultCodes);
  }

  private static LoadSmartNodeACSchemas schemas() {
    return ConfigObjectRepository.getConfigObject(LoadSmartNodeACSchemas.class);
  }
}
