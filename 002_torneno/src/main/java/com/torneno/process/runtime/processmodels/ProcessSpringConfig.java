package com.torneno.process.runtime.processmodels;

import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the processmodels beans.
 */
@Configuration
public class ProcessSpringConfig {
}
