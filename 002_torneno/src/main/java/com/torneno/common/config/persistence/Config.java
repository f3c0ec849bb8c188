package com.torneno.common.config.persistence;

import com.torneno.type.refs.UserRef;
import com.torneno.type.refs.UserRefImpl;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One stored setting of the read-write configuration: its namespace-qualified key, its value, and
 * whether it is back at its default (in which case the value is ignored), with the user who last
 * saved it (kept by uuid) and when.
 */
@Entity
@Table(name = "config")
public class Config {
  @Id
  @Column(name = "config_key")
  private String key;
  @Column(name = "config_value", length = 4000)
  private String value;
  @Column(name = "is_default")
  private boolean isDefault;
  @Column(name = "updated_by")
  private String updatedBy;
  @Column(name = "updated_ts")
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

  public UserRef getUpdatedBy() {
    return updatedBy == null ? null : new UserRefImpl(null, updatedBy);
  }

  public void setUpdatedBy(UserRef updatedBy) {
    this.updatedBy = updatedBy == null ? null : updatedBy.getUuid();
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
