package com.torneno.object.test;

import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the test beans.
 */
@Configuration
public class ObjectTestDataSpringConfig {
}
