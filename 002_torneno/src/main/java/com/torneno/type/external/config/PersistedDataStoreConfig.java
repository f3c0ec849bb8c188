package com.torneno.type.external.config;

import java.util.Objects;

/**
 * A saved data store configuration: which data source it uses (by the key the data source is
 * registered under) and whether it is still a draft.
 */
public class PersistedDataStoreConfig {

  private Long id;
  private String uuid;
  private String name;
  private String dataSourceKey;
  private boolean draft;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDataSourceKey() {
    return dataSourceKey;
  }

  public void setDataSourceKey(String dataSourceKey) {
    this.dataSourceKey = dataSourceKey;
  }

  /**
   * True until the configuration is published; a draft has no data source key.
   */
  public boolean isDraft() {
    return draft;
  }

  public void setDraft(boolean draft) {
    this.draft = draft;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof PersistedDataStoreConfig)) {
      return false;
    }
    PersistedDataStoreConfig other = (PersistedDataStoreConfig) obj;
    return Objects.equals(id, other.id) && Objects.equals(uuid, other.uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, uuid);
  }
}
