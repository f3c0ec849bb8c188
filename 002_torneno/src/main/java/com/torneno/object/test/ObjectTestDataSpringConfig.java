package com.torneno.object.test;

import org.springframework.context.annotation.Configuration;

@Configuration
public class ObjectTestDataSpringConfig {
}
