package com.torneno.suite.cfg.adminconsole;

import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the adminconsole beans.
 */
@Configuration
public class AdminConsoleSpringConfig {
}
