/*
 * Registers one ClientCertificateProtocolSocketFactory as a Spring bean.
 */
package com.torneno.security.ssl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the ssl beans.
 */
@Configuration
public class SslSpringConfig {
  @Bean
  public ClientCertificateProtocolSocketFactory clientCertificateProtocolSocketFactory() {
    // It is built with its no-argument constructor and needs no other beans.
    return new ClientCertificateProtocolSocketFactory();
  }
}
