/*
 * Registers the changelog's SecurityAuditLogger as a Spring bean.
 */
package com.torneno.security.changelog;

import com.torneno.security.auth.SecurityContextProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the changelog beans.
 */
@Configuration
public class SecuritySpringConfig {
  @Bean
  public SecurityAuditLogger securityAuditLogger(SecurityContextProvider securityContextProvider) {
    // Spring supplies the SecurityContextProvider bean, which the logger keeps to name the user
    // behind each change.
    return new SecurityAuditLogger(securityContextProvider);
  }
}
