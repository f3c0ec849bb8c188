package com.torneno.cache.spring;

import org.springframework.context.annotation.Configuration;

@Configuration
public class CacheSpringConfig {
}
