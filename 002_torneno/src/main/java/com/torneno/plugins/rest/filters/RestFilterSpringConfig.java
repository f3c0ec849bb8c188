package com.torneno.plugins.rest.filters;

import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the filters beans.
 */
@Configuration
public class RestFilterSpringConfig {
}
