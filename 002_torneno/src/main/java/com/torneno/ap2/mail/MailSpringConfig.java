package com.torneno.ap2.mail;

import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the mail beans.
 */
@Configuration
public class MailSpringConfig {
}
