package com.torneno.plugins.rest.filters;

import org.springframework.context.annotation.Configuration;

@Configuration
public class RestFilterSpringConfig {
}
