package com.torneno.security.auth;

import org.springframework.context.annotation.Configuration;

@Configuration
public class AppianAuthenticationSpringConfig {
}
