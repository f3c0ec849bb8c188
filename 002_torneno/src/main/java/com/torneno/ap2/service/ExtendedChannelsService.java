package com.torneno.ap2.service;

import com.torneno.common.LoadPropertiesSupport;
import com.torneno.common.monitoring.EngineObjectSynchronization;

/**
 * The channels engine's service as the server itself uses it.
 */
public interface ExtendedChannelsService extends LoadPropertiesSupport {

  /**
   * What the engine holds of the given kinds of objects (e.g. "userCount", "userList"), to be
   * compared with what the server holds.
   */
  EngineObjectSynchronization determineObjectSynchronization(String[] objectKinds);

  /**
   * Tells the engine of users it has not yet seen.
   */
  void notifyUsersCreation(String[] usernames);
}
