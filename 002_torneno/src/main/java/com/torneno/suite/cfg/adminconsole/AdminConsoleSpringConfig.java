package com.torneno.suite.cfg.adminconsole;

import org.springframework.context.annotation.Configuration;

@Configuration
public class AdminConsoleSpringConfig {
}
