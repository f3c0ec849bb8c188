package com.torneno.process.runtime.processmodels;

import org.springframework.context.annotation.Configuration;

@Configuration
public class ProcessSpringConfig {
}
