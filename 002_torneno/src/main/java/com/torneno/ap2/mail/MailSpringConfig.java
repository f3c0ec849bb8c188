package com.torneno.ap2.mail;

import org.springframework.context.annotation.Configuration;

@Configuration
public class MailSpringConfig {
}
