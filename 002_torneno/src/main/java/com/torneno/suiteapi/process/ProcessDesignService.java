package com.torneno.suiteapi.process;

import com.torneno.services.ContextSensitiveSingletonService;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.exceptions.InvalidActivityClassSchemaException;

/**
 * The process design engine's service: the process models and the activity class schemas it holds.
 */
public interface ProcessDesignService extends ContextSensitiveSingletonService {

  /**
   * The process model (the latest draft) of the id.
   */
  ProcessModel getProcessModel(Long id) throws InvalidProcessModelException, PrivilegeException;

  /**
   * The ids of the process models of the uuids, in the same order; null where no model has the
   * uuid.
   */
  Long[] getProcessModelIdsByUuids(String[] uuids) throws PrivilegeException;

  ActivityClassSchema getActivityClassSchema(Long id) throws InvalidActivityClassSchemaException;

  /**
   * The ids (a Long[]) of the activity class schemas of the local ids, with result code 1 for each
   * one found.
   */
  ResultList getACInstanceIdsForLocalIds(String[] localIds);
}
