package com.torneno.connectors.http;

import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the http beans.
 */
@Configuration
public class HttpConnectorSpringConfig {
}
