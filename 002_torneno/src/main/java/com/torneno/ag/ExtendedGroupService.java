package com.torneno.ag;

import com.torneno.common.LoadPropertiesSupport;
import com.torneno.common.monitoring.EngineObjectSynchronization;
import com.torneno.services.ContextSensitiveSingletonService;

public interface ExtendedGroupService extends ContextSensitiveSingletonService, LoadPropertiesSupport {

  /**
   * What the engine holds of the given kinds of objects (e.g. "userCount", "userList"), to be
   * compared with what the server holds.
   */
  EngineObjectSynchronization determineObjectSynchronization(String[] objectKinds);
}
