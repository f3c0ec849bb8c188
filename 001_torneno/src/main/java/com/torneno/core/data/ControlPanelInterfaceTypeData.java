/*
 * Immutable description of one interface type: its uuid and intent, a URL stub, the owning panel's
 * uuid and name, and a validity flag. ControlPanelDataSupplier returns it for a given type uuid
 * and panel uuid, and every field takes part in equality, hashing and the text form.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.cdt.ControlPanelInterfaceIntent;

import java.util.Objects;

public final class ControlPanelInterfaceTypeData {
  private final String uuid;
  private final ControlPanelInterfaceIntent intent;
  private final String urlStub;
  /**
   * The owning panel's uuid and name are copied in here, so this object can be used without
   * loading ControlPanelData.
   */
  private final String controlPanelUuid;
  private final String controlPanelName;
  private final Boolean valid;

  public ControlPanelInterfaceTypeData(
      String uuid,
      ControlPanelInterfaceIntent intent,
      String urlStub,
      String controlPanelUuid,
      String controlPanelName,
      Boolean valid
  ) {
    this.uuid = uuid;
    this.intent = intent;
    this.urlStub = urlStub;
    this.controlPanelUuid = controlPanelUuid;
    this.controlPanelName = controlPanelName;
    this.valid = valid;
  }

  public String uuid() {
    return uuid;
  }

  public ControlPanelInterfaceIntent intent() {
    return intent;
  }

  public String urlStub() {
    return urlStub;
  }

  public String controlPanelUuid() {
    return controlPanelUuid;
  }

  public String controlPanelName() {
    return controlPanelName;
  }

  public Boolean valid() {
    return valid;
  }

  /**
   * Each of the six fields is compared null-safely, so two instances that differ only in the panel
   * name are not equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (obj == null || obj.getClass() != this.getClass())
      return false;
    var that = (ControlPanelInterfaceTypeData) obj;
    return Objects.equals(this.uuid, that.uuid) &&
        Objects.equals(this.intent, that.intent) &&
        Objects.equals(this.urlStub, that.urlStub) &&
        Objects.equals(this.controlPanelUuid, that.controlPanelUuid) &&
        Objects.equals(this.controlPanelName, that.controlPanelName) &&
        Objects.equals(this.valid, that.valid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(uuid, intent, urlStub, controlPanelUuid, controlPanelName, valid);
  }

  @Override
  public String toString() {
    return "ControlPanelInterfaceTypeData[" +
        "uuid=" + uuid + ", " +
        "intent=" + intent + ", " +
        "urlStub=" + urlStub + ", " +
        "controlPanelUuid=" + controlPanelUuid + ", " +
        "controlPanelName=" + controlPanelName + ", " +
        "valid=" + valid + ']';
  }
}
