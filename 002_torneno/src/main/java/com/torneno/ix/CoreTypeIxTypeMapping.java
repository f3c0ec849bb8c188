/*
 * Holds a UI container service and a legacy service provider, both given to the constructor and
 * kept in final fields, so neither changes afterwards.
 */
package com.torneno.ix;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.uicontainer.service.UiContainerService;

public class CoreTypeIxTypeMapping {
  private final UiContainerService uiContainerService;
  private final LegacyServiceProvider legacyServiceProvider;

  public CoreTypeIxTypeMapping(UiContainerService uiContainerService, LegacyServiceProvider legacyServiceProvider) {
    this.uiContainerService = uiContainerService;
    this.legacyServiceProvider = legacyServiceProvider;
  }
}
