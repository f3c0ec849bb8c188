package com.torneno.uicontainer.service.impl;

import com.torneno.uicontainer.UiContainer;

/**
 * Stores the user interfaces.
 */
public interface UiContainerDao {
  /**
   * The interface with the uuid, or null.
   */
  UiContainer getByUuid(String uuid);
}
