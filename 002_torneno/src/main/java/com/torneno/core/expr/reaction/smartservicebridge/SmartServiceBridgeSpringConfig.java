/*
 * Declares the Spring bean for the smart-service bridge registry, wiring in the service-context
 * and reaction-function providers from the context. Spring then runs the registry's @PostConstruct
 * startup registration.
 */
package com.torneno.core.expr.reaction.smartservicebridge;

import com.torneno.core.expr.reaction.ReactionFunctionProvider;
import com.torneno.services.spring.ServiceContextProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SmartServiceBridgeSpringConfig {
  @Bean
  public SmartServiceBridgeRegistry smartServiceBridgeRegistry(final ServiceContextProvider serviceContextProvider,
                                                               final ReactionFunctionProvider reactionFunctionProvider) {
    return new SmartServiceBridgeRegistry(serviceContextProvider, reactionFunctionProvider);
  }
}
