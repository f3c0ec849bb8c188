package com.torneno.ap2.service;

import org.springframework.context.annotation.Configuration;

@Configuration
public class ServicesSpringConfig {
}
