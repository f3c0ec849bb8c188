package com.torneno.security.external;

import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the external beans.
 */
@Configuration
public class ExternalSystemSpringConfig {
}
