package com.torneno.suite;

import org.springframework.context.annotation.Configuration;

@Configuration
public class PasswordConfigurationSpringConfig {
}
