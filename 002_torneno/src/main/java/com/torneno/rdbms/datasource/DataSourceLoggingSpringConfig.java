package com.torneno.rdbms.datasource;

import org.springframework.context.annotation.Configuration;

@Configuration
public class DataSourceLoggingSpringConfig {
}
