package com.torneno.uicontainer.service;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.uicontainer.UiContainer;

/**
 * Reads the stored user interfaces.
 */
public interface UiContainerService {

  /**
   * The interface with the given uuid, if the current user may see it.
   */
  UiContainer get(String uuid) throws InsufficientPrivilegesException, ObjectNotFoundException;
}
