/*
 * Immutable link between an interface uuid and its interface-type uuid, with a validity flag;
 * ControlPanelData.getInterfaceUuidForInterfaceType matches on interfaceTypeUuid.
 */
package com.torneno.core.data;

import java.util.Objects;

public final class ControlPanelInterfaceData {
  private final String interfaceUuid;
  private final String interfaceTypeUuid;
  private final Boolean valid;
  public ControlPanelInterfaceData(
      String interfaceUuid,
      String interfaceTypeUuid,
      Boolean valid
  ) {
    this.interfaceUuid = interfaceUuid;
    this.interfaceTypeUuid = interfaceTypeUuid;
    this.valid = valid;
  }

  public String interfaceUuid() {
    return interfaceUuid;
  }

  public String interfaceTypeUuid() {
    return interfaceTypeUuid;
  }

  public Boolean valid() {
    return valid;
  }

  /**
   * Every field takes part, including the nullable Boolean valid, through null-safe comparison.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (obj == null || obj.getClass() != this.getClass())
      return false;
    var that = (ControlPanelInterfaceData) obj;
    return Objects.equals(this.interfaceUuid, that.interfaceUuid) &&
        Objects.equals(this.interfaceTypeUuid, that.interfaceTypeUuid) &&
        Objects.equals(this.valid, that.valid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(interfaceUuid, interfaceTypeUuid, valid);
  }

  @Override
  public String toString() {
    return "ControlPanelInterfaceData[" +
        "interfaceUuid=" + interfaceUuid + ", " +
        "interfaceTypeUuid=" + interfaceTypeUuid + ", " +
        "valid=" + valid + ']';
  }
}
