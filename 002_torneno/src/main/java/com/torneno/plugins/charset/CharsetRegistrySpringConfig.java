/*
 * Spring configuration offering one CharsetRegistry bean, created empty with no charsets or
 * listeners.
 */
package com.torneno.plugins.charset;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CharsetRegistrySpringConfig {
  @Bean
  public CharsetRegistry charsetRegistry() {
    return new CharsetRegistry();
  }
}
