/*
 * Immutable tier item: a map from interface-type uuid to interface uuid, a record type uuid, a
 * data key name and a validity flag, all of which take part in equality and hashing.
 */
package com.torneno.core.data;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public class ControlPanelTierItemData {
  private final Map<String, String> interfaceTypeToInterfaceUuid;
  private final String recordTypeUuid;
  private final String dataKeyName;
  private final Boolean valid;

  public ControlPanelTierItemData(
      Map<String, String> interfaceTypeToInterfaceUuid,
      String recordTypeUuid,
      String dataKeyName,
      Boolean valid
  ) {
    // An unmodifiable view, not a copy: callers cannot change the map through this object, but
    // changes to the passed map still show through, and a null map throws NullPointerException.
    this.interfaceTypeToInterfaceUuid = Collections.unmodifiableMap(interfaceTypeToInterfaceUuid);
    this.recordTypeUuid = recordTypeUuid;
    this.dataKeyName = dataKeyName;
    this.valid = valid;
  }

  /**
   * Direct key lookup that returns null when the type has no entry, unlike the scan in
   * ControlPanelData.
   */
  public String getInterfaceUuidForInterfaceType(final String interfaceTypeUuid) {
    return interfaceTypeToInterfaceUuid.get(interfaceTypeUuid);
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

  /**
   * getClass() is compared, so a subclass instance is never equal to a base instance; the map is
   * compared by its entries.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (obj == null || obj.getClass() != this.getClass())
      return false;
    var that = (ControlPanelTierItemData) obj;
    return Objects.equals(this.interfaceTypeToInterfaceUuid, that.interfaceTypeToInterfaceUuid) &&
        Objects.equals(this.recordTypeUuid, that.recordTypeUuid) &&
        Objects.equals(this.dataKeyName, that.dataKeyName) &&
        Objects.equals(this.valid, that.valid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(interfaceTypeToInterfaceUuid, recordTypeUuid, dataKeyName, valid);
  }

  @Override
  public String toString() {
    return "ControlPanelTierItemData[" +
        "interfaceTypeToInterfaceUuid=" + interfaceTypeToInterfaceUuid + ", " +
        "recordTypeUuid=" + recordTypeUuid + ", " +
        "dataKeyName=" + dataKeyName + ", " +
        "valid=" + valid + ']';
  }

}
