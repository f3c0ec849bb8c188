/*
 * Implements UriTemplateLandingPageVerifier over a type service, a UriTemplateScanner and a site
 * service. All three are passed to the constructor and held in final fields, so they are fixed for
 * the life of the instance.
 */
package com.torneno.uritemplates;

import com.torneno.sites.backend.SiteService;
import com.torneno.suiteapi.type.TypeService;

public class UriTemplateLandingPageVerifierImpl implements UriTemplateLandingPageVerifier {
  private final TypeService typeService;
  private final UriTemplateScanner uriTemplateScanner;
  private final SiteService siteService;

  public UriTemplateLandingPageVerifierImpl(TypeService typeService, UriTemplateScanner uriTemplateScanner, SiteService siteService) {
    this.typeService = typeService;
    this.uriTemplateScanner = uriTemplateScanner;
    this.siteService = siteService;
  }
}
