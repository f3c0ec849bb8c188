/*
 * Implements the empty CustomLandingPagesFacade by keeping a landing page verifier, a group
 * landing page service and the landing page configuration, all set once in the constructor.
 */
package com.torneno.tempo.urlrewrite;

import com.torneno.security.user.service.GroupLandingPageService;
import com.torneno.suite.cfg.LandingPageConfiguration;
import com.torneno.uritemplates.UriTemplateLandingPageVerifier;

public class CustomLandingPagesFacadeImpl implements CustomLandingPagesFacade {
  private final UriTemplateLandingPageVerifier verifier;
  private final GroupLandingPageService glpService;
  private final LandingPageConfiguration landingPageConfiguration;

  /**
   * Stores the three arguments as given, without null checks.
   */
  public CustomLandingPagesFacadeImpl(UriTemplateLandingPageVerifier verifier, GroupLandingPageService glpService, LandingPageConfiguration landingPageConfiguration) {
    this.verifier = verifier;
    this.glpService = glpService;
    this.landingPageConfiguration = landingPageConfiguration;
  }
}
