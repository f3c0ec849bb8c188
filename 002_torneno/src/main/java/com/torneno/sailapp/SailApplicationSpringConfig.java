package com.torneno.sailapp;

import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the sailapp beans.
 */
@Configuration
public class SailApplicationSpringConfig {
}
