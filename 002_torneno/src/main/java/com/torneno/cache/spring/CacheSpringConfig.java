package com.torneno.cache.spring;

import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the spring beans.
 */
@Configuration
public class CacheSpringConfig {
}
