/*
 * Registers the ThreadLocalPendingDataSourceProvider bean with Spring.
 */
package com.torneno.rdbms.datasource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the datasource beans.
 */
@Configuration
public class DataSourceProviderSpringConfig {
  @Bean
  public ThreadLocalPendingDataSourceProvider threadLocalPendingDataSourceProvider() {
    // A singleton by default, so every injection point shares one provider and its per-thread
    // maps.
    return new ThreadLocalPendingDataSourceProvider();
  }
}
