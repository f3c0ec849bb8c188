package com.torneno.common.config.persistence;

import java.sql.Timestamp;

/**
 * One stored setting of the read-write configuration: its namespace-qualified key, its value, and
 * whether it is back at its default (in which case the value is ignored).
 */
public class Config {
  private String key;
  private String value;
  private boolean isDefault;
  private Timestamp updatedTs;

  protected Config() {
  }

  public Config(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public boolean getIsDefault() {
    return isDefault;
  }

  public void setIsDefault(boolean isDefault) {
    this.isDefault = isDefault;
  }

  public Timestamp getUpdatedTs() {
    return updatedTs;
  }

  public void setUpdatedTs(Timestamp updatedTs) {
    this.updatedTs = updatedTs;
  }

  @Override
  public String toString() {
    return "Config[key=" + key + ", value=" + value + ", isDefault=" + isDefault + "]";
  }
}
