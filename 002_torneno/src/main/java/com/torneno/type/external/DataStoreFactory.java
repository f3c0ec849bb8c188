package com.torneno.type.external;

import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.torneno.type.external.config.PersistedDataStoreConfigSecurityResolver;

/**
 * Opens data stores from their configurations.
 */
public interface DataStoreFactory {

  /**
   * Opens the data store of the configuration, after the security resolver has checked that the
   * user may use it.
   */
  DataStore getDataStore(PersistedDataStoreConfig config, PersistedDataStoreConfigSecurityResolver securityResolver)
      throws Exception;
}
