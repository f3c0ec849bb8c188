package com.torneno.type.external.config;

import com.torneno.type.Id;

/**
 * A saved entity of a data store configuration.
 */
public interface PersistedEntity extends Entity {

  /**
   * The datatype stored, referred to by its id.
   */
  Id<Long> getTypeRef();

  PersistedDataStoreConfig getDataStoreConfig();
}
