package com.torneno.object.query;

import org.springframework.context.annotation.Configuration;

@Configuration
public class ObjectQuerySpringConfig {
}
