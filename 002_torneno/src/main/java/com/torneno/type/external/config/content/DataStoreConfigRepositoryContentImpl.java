package com.torneno.type.external.config.content;

/**
 * The repository of data store configurations kept as content items, all under one content
 * folder.
 */
public final class DataStoreConfigRepositoryContentImpl {

  /**
   * The id of the content folder that holds the data store configurations.
   */
  public static final long DATA_STORE_CONFIGS_CONTENT_ROOT_ID = 20L;

  private DataStoreConfigRepositoryContentImpl() {
  }
}
