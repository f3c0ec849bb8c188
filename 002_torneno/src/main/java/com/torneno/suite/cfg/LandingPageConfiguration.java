package com.torneno.suite.cfg;

import com.torneno.common.config.AbstractConfiguration;

/**
 * The settings of the pages users land on, from the "conf.landingpage" bundle (or
 * custom.properties keys prefixed "conf.landingpage.").
 */
public class LandingPageConfiguration extends AbstractConfiguration {
  public LandingPageConfiguration() {
    super("conf.landingpage");
  }
}
