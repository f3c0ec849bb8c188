/*
 * Implements SiteTemplateService over a SiteDao given once at construction.
 */
package com.torneno.sites.backend;

public class SiteTemplateServiceImpl implements SiteTemplateService {
  private final SiteDao siteDao;

  public SiteTemplateServiceImpl(SiteDao siteDao) {
    this.siteDao = siteDao;
  }
}
