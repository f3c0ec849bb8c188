package com.torneno.type.external;

import java.util.List;

/**
 * What a new schema of a datatype would do to the data stores that use it.
 */
public interface SchemaValidationResult {

  int numImpactedDataStores();

  /**
   * How many of the impacted data stores the user may not see.
   */
  int numDataStoresNoViewPrivs();

  List<DataStoreConfigWithValidationResult> dataStoresThatWillAutoUpdate();

  List<DataStoreConfigWithValidationResult> dataStoresThatWillNotAutoUpdate();
}
