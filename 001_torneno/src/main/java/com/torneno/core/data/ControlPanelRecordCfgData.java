/*
 * Immutable record-type configuration made of a record type uuid, a data key name and a validity
 * flag, held by ControlPanelData as its primary record configuration.
 */
package com.torneno.core.data;

import java.util.Objects;

public final class ControlPanelRecordCfgData {
  private final String recordTypeUuid;
  private final String dataKeyName;
  private final Boolean valid;

  public ControlPanelRecordCfgData(
      String recordTypeUuid,
      String dataKeyName,
      Boolean valid
  ) {
    this.recordTypeUuid = recordTypeUuid;
    this.dataKeyName = dataKeyName;
    this.valid = valid;
  }

  public String recordTypeUuid() {
    return recordTypeUuid;
  }

  public String dataKeyName() {
    return dataKeyName;
  }

  public Boolean valid() {
    return valid;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (obj == null || obj.getClass() != this.getClass())
      return false;
    var that = (ControlPanelRecordCfgData) obj;
    return Objects.equals(this.recordTypeUuid, that.recordTypeUuid) &&
        Objects.equals(this.dataKeyName, that.dataKeyName) &&
        Objects.equals(this.valid, that.valid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(recordTypeUuid, dataKeyName, valid);
  }

  /**
   * The label printed is ControlPanelPrimaryRecordCfgData rather than the class name, which
   * matters when searching logs for this type.
   */
  @Override
  public String toString() {
    return "ControlPanelPrimaryRecordCfgData[" +
        "recordTypeUuid=" + recordTypeUuid + ", " +
        "dataKeyName=" + dataKeyName + ", " +
        "valid=" + valid + ']';
  }
}
