package com.torneno.suiteapi.portal;

/**
 * The portlets of the portal.
 */
public interface PortletService {
  /**
   * Stores a new portlet and returns its id.
   */
  Long createPortlet(Portlet portlet);
}
