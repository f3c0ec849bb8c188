package com.torneno.suiteapi.portal;

/**
 * The portal's administration: the system pages, found by their uuid.
 */
public interface AdministrationService {
  /**
   * The id of the system page with the uuid, or null when there is none.
   */
  Long getSystemPageId(String uuid);
}
