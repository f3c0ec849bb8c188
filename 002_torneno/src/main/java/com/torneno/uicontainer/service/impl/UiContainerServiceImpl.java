/*
 * Looks up a stored user interface by uuid through the store and turns a missing one into an
 * exception, so callers never get null back.
 */
package com.torneno.uicontainer.service.impl;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.uicontainer.UiContainer;
import com.torneno.uicontainer.service.UiContainerService;

/**
 * Reads the stored user interfaces from their store.
 */
public class UiContainerServiceImpl implements UiContainerService {
  private final UiContainerDao uiContainerDao;

  public UiContainerServiceImpl(UiContainerDao uiContainerDao) {
    this.uiContainerDao = uiContainerDao;
  }

  @Override
  public UiContainer get(String uuid) throws ObjectNotFoundException {
    UiContainer uiContainer = uiContainerDao.getByUuid(uuid);
    if (uiContainer == null) {
      // Any null result from the store becomes ObjectNotFoundException, with the uuid passed
      // twice, as the id and again after the error code.
      throw new ObjectNotFoundException(uuid, ErrorCode.UI_CONTAINER_NOT_FOUND_INSUFFICIENT_PRIVILEGES, uuid);
    }
    return uiContainer;
  }
}
