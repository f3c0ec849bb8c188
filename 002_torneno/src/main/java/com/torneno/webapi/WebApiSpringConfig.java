package com.torneno.webapi;

import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the webapi beans.
 */
@Configuration
public class WebApiSpringConfig {
}
