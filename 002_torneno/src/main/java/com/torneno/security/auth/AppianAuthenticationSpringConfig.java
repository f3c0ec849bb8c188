package com.torneno.security.auth;

import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the auth beans.
 */
@Configuration
public class AppianAuthenticationSpringConfig {
}
