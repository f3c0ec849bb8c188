package com.torneno.type.external;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.type.external.config.PersistedDataStoreConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the tables of data stores in step with the datatypes of their entities.
 */
public interface DataStoreSchemaService {

  /**
   * Checks what saving the datatypes of the XSD would do to the data stores that use them.
   */
  SchemaValidationResult validateDataStoreSchemasPreSave(InputStream typeXsd) throws IOException;

  /**
   * Updates the tables of the data stores, where automatic updates are enabled for them.
   */
  SchemaUpdateResult updateDataStoreSchemasIfEnabled(Set<Long> dataStoreIds) throws AppianException;

  /**
   * True when some data store has an entity of the datatype.
   */
  boolean hasImpactedDataStores(Long datatypeId);

  /**
   * The outcome of updating the tables of data stores.
   */
  interface SchemaUpdateResult {

    /**
     * The data stores that could not be updated, each with its error message.
     */
    Map<PersistedDataStoreConfig, String> getUpdateFailures();
  }
}
