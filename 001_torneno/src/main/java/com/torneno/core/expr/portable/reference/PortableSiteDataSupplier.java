package com.torneno.core.expr.portable.reference;

import com.torneno.core.data.SitePageData;

public interface PortableSiteDataSupplier {

  /**
   * Fetches the constituent data for a page of a site.
   *
   * @param siteUuid the uuid of the site
   * @param sitePageUuid the uuid of the page on that site
   * @return a SitePageData object containing constituent data for the provided site and page.
   */
  SitePageData getSitePageData(String siteUuid, String sitePageUuid);
}
