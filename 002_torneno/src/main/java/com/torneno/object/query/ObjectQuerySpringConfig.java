package com.torneno.object.query;

import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the query beans.
 */
@Configuration
public class ObjectQuerySpringConfig {
}
