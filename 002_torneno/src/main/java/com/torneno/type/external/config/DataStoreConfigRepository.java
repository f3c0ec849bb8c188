package com.torneno.type.external.config;

/**
 * Where data store configurations are saved.
 */
public interface DataStoreConfigRepository {

  /**
   * The entity of that id as the latest published version of its data store configuration has it.
   */
  PersistedEntity getLatestPublishedVersionEntity(String entityId);
}
