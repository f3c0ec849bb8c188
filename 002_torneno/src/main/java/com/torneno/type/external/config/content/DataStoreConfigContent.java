package com.torneno.type.external.config.content;

import com.torneno.suiteapi.content.Content;
import com.torneno.type.external.config.PersistedDataStoreConfig;

/**
 * A data store configuration saved as a content item.
 */
public class DataStoreConfigContent extends Content {

  /**
   * The content type of data store configurations, which the content filters of their folder
   * select.
   */
  private static final Integer DATA_STORE_CONFIG_CONTENT_TYPE = 64;

  private PersistedDataStoreConfig dataStoreConfig;

  public DataStoreConfigContent() {
    super(DATA_STORE_CONFIG_CONTENT_TYPE);
  }

  public PersistedDataStoreConfig getDataStoreConfig() {
    return dataStoreConfig;
  }

  public void setDataStoreConfig(PersistedDataStoreConfig dataStoreConfig) {
    this.dataStoreConfig = dataStoreConfig;
  }
}
