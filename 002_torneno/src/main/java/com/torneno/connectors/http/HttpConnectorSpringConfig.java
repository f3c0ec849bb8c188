package com.torneno.connectors.http;

import org.springframework.context.annotation.Configuration;

@Configuration
public class HttpConnectorSpringConfig {
}
