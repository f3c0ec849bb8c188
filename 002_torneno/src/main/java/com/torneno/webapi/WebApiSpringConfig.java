package com.torneno.webapi;

import org.springframework.context.annotation.Configuration;

@Configuration
public class WebApiSpringConfig {
}
