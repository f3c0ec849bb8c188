/*
 * Lookup contract for control panel data by uuid, covering interface types and tier items;
 * ControlPanelReference calls getControlPanelData lazily.
 */
package com.torneno.core.data;

import java.util.List;

public interface ControlPanelDataSupplier {
  ControlPanelData getControlPanelData(String controlPanelUuid);
  ControlPanelInterfaceTypeData getControlPanelInterfaceTypeData(final String controlPanelInterfaceTypeUuid, final String controlPanelUuid);
  List<ControlPanelTierItemData> getControlPanelTierItemAndParentData(String controlPanelUuid);
  List<ControlPanelTierItemData> getAllCptiDataBypassCptiSecurity(String controlPanelUuid);
}
