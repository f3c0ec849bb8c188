/*
 * Implements SiteService over a SiteDao and a SiteStylesGenerator, both given at construction and
 * held in final fields.
 */
package com.torneno.sites.backend;

import com.torneno.sites.backend.derivedStyles.SiteStylesGenerator;

public class SiteServiceImpl implements SiteService {
  private final SiteDao siteDao;
  private final SiteStylesGenerator siteStylesGenerator;

  public SiteServiceImpl(SiteDao siteDao, SiteStylesGenerator siteStylesGenerator) {
    this.siteDao = siteDao;
    this.siteStylesGenerator = siteStylesGenerator;
  }
}
