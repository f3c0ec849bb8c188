package com.torneno.security.external;

import org.springframework.context.annotation.Configuration;

@Configuration
public class ExternalSystemSpringConfig {
}
