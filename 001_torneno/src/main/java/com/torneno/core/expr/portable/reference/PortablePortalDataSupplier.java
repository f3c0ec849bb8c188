package com.torneno.core.expr.portable.reference;

import com.torneno.core.data.PortalPageData;

public interface PortablePortalDataSupplier {

  /**
   * Fetches the constituent data for a page of a portal.
   *
   * @param portalUuid the uuid of the portal
   * @param pageUuid the uuid of the page on that portal
   * @return a PortalPageData object containing constituent data for the provided portal and page.
   */
  PortalPageData getPortalPageData(String portalUuid, String pageUuid);
}
