package com.torneno.sailapp;

import org.springframework.context.annotation.Configuration;

@Configuration
public class SailApplicationSpringConfig {
}
