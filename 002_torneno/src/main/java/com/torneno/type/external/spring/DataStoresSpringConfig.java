package com.torneno.type.external.spring;

import org.springframework.context.annotation.Configuration;

/**
 * The Spring configuration of data stores. The data stores themselves (their factory, schema
 * service and configuration repository) belong to the host server, so this configuration adds no
 * beans of its own.
 */
@Configuration
public class DataStoresSpringConfig {
}
