/*
 * Immutable holder of one control panel's settings: its uuid and name, primary record and
 * hierarchy configuration, interface types and interfaces keyed by string, and a validity flag.
 */
package com.torneno.core.data;

import java.util.Map;
import java.util.Objects;

public final class ControlPanelData {
  private final String uuid;
  private final String name;
  private final ControlPanelRecordCfgData primaryRecordCfgData;
  private final ControlPanelHierarchyCfgData hierarchyCfgData;
  /**
   * Both maps are kept as the references passed in, so later changes by the caller show through.
   */
  private final Map<String, ControlPanelInterfaceTypeData> interfaceTypes;
  private final Map<String, ControlPanelInterfaceData> interfaces;
  private final boolean valid;

  public ControlPanelData(
      String uuid,
      String name,
      ControlPanelRecordCfgData primaryRecordCfgData,
      ControlPanelHierarchyCfgData hierarchyCfgData,
      Map<String, ControlPanelInterfaceTypeData> interfaceTypes,
      Map<String, ControlPanelInterfaceData> interfaces,
      boolean valid
  ) {
    this.uuid = uuid;
    this.name = name;
    this.primaryRecordCfgData = primaryRecordCfgData;
    this.hierarchyCfgData = hierarchyCfgData;
    this.interfaceTypes = interfaceTypes;
    this.interfaces = interfaces;
    this.valid = valid;
  }

  /**
   * Scans the interface values in the map's iteration order and returns the interface uuid of the
   * first entry whose type uuid matches. It returns null when nothing matches, and each scanned
   * entry needs a non-null type uuid.
   */
  public String getInterfaceUuidForInterfaceType(final String interfaceTypeUuid) {
    return interfaces.values().stream().filter((controlPanelInterfaceData) -> controlPanelInterfaceData.interfaceTypeUuid().equals(interfaceTypeUuid))
        .map(ControlPanelInterfaceData::interfaceUuid)
        .findFirst()
        .orElse(null);
  }

  public String uuid() {
    return uuid;
  }

  public String name() {
    return name;
  }

  public ControlPanelRecordCfgData primaryRecordCfg() {
    return primaryRecordCfgData;
  }

  public ControlPanelHierarchyCfgData hierarchyCfgData() {
    return hierarchyCfgData;
  }

  public Map<String, ControlPanelInterfaceTypeData> interfaceTypes() {
    return interfaceTypes;
  }

  public Map<String, ControlPanelInterfaceData> interfaces() {
    return interfaces;
  }

  public boolean valid() {
    return valid;
  }

  /**
   * Only uuid, name and valid take part, so panels that differ only in configuration or interfaces
   * are equal; hashCode uses the same three fields.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (obj == null || obj.getClass() != this.getClass())
      return false;
    var that = (ControlPanelData) obj;
    return Objects.equals(this.uuid, that.uuid) &&
        Objects.equals(this.name, that.name) &&
        this.valid == that.valid;
  }

  @Override
  public int hashCode() {
    return Objects.hash(uuid, name, valid);
  }

  /**
   * Configuration objects and maps are left out of the text.
   */
  @Override
  public String toString() {
    return "ControlPanelData[" +
        "uuid=" + uuid + ", " +
        "name=" + name + ", " +
        "valid=" + valid + ']';
  }

}
