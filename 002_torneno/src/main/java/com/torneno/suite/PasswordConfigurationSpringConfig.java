package com.torneno.suite;

import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the suite beans.
 */
@Configuration
public class PasswordConfigurationSpringConfig {
}
