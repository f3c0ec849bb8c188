package com.torneno.rdbms.datasource;

import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the datasource beans.
 */
@Configuration
public class DataSourceLoggingSpringConfig {
}
