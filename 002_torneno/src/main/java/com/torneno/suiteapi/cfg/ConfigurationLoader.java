package com.torneno.suiteapi.cfg;

import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

/**
 * Loads the configuration of a program that runs outside the application server, before it uses
 * any other part of the suite.
 */
public final class ConfigurationLoader {

  private ConfigurationLoader() {
  }

  /**
   * Loads the suite configuration (the installation home and its custom properties), so that a
   * missing or broken configuration stops the program here.
   */
  public static void initializeConfigurations() {
    ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
  }
}
