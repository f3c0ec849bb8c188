/*
 * Declares two Spring beans: a ReadWriteConfiguration backed by the ConfigService that Spring
 * injects, and the LandingPageConfiguration.
 */
package com.torneno.suite.cfg.adminconsole;

import com.torneno.common.config.ReadWriteConfiguration;
import com.torneno.common.config.persistence.ConfigService;
import com.torneno.common.config.persistence.ReadWriteConfigurationDaoImpl;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.LandingPageConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the settings the administration console reads and changes.
 */
@Configuration
public class ReadWriteConfigurationSpringConfig {
  @Bean
  public ReadWriteConfiguration readWriteConfiguration(ConfigService configService) {
    return new ReadWriteConfigurationDaoImpl(configService);
  }

  @Bean
  public LandingPageConfiguration landingPageConfiguration() {
    // Returns the instance that ConfigurationFactory shares, creating it on first request. This
    // bean and any code that calls getConfiguration directly therefore see one and the same
    // object.
    return ConfigurationFactory.getConfiguration(LandingPageConfiguration.class);
  }
}
