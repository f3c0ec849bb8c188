package com.torneno.ap2.service;

import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the service beans.
 */
@Configuration
public class ServicesSpringConfig {
}
