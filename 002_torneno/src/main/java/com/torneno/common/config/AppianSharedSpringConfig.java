/*
 * Defines the security and context beans that the other Appian Spring modules share. These are a
 * security context provider, a service context provider built on it, an authorization provider,
 * and the aspects and binder that need the security context. The two configuration beans are
 * fetched from ConfigurationFactory instead of being constructed. authorizationInterceptorProvider
 * combines the authorization provider with the security context provider, and
 * AppianLegacyServicesSpringConfig hands it to every legacy service it acquires.
 */
package com.torneno.common.config;

import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SecurityContextProviderSpringImpl;
import com.torneno.security.authz.ActionNameResolverImpl;
import com.torneno.security.authz.AppianAuthorizationProvider;
import com.torneno.security.authz.AuthorizationMethodInterceptor;
import com.torneno.security.authz.AuthorizationProvider;
import com.torneno.security.user.service.EnsureCurrentUserIsInPrimaryDataSourceAspect;
import com.torneno.security.user.service.EnsureCurrentUserIsSysAdminAspect;
import com.torneno.security.user.service.KdbRdbmsIdBinder;
import com.torneno.services.AuthorizationInterceptorProvider;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.services.spring.ServiceContextProviderImpl;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration module for shared Appian services.
 */
@Configuration
public class AppianSharedSpringConfig {
  @Bean
  public KdbRdbmsIdBinder kdbRdbmsIdBinder(SecurityContextProvider securityContextProvider) {
    return new KdbRdbmsIdBinder(securityContextProvider);
  }
  
  /**
   * ConfigurationFactory throws ClassCastException if the registered instance is not a
   * SuiteConfiguration.
   */
  @Bean
  SuiteConfiguration suiteConfiguration() {
    return ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
  }
  
  @Bean
  FeatureToggleConfiguration featureToggleConfiguration() {
    // The same rule applies here: a mismatched type fails at bean creation.
    return ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);
  }  

  @Bean
  public SecurityContextProvider securityContextProvider() {
    // Under Spring's default singleton scope, this one instance is what every
    // SecurityContextProvider parameter in these modules receives.
    return new SecurityContextProviderSpringImpl();
  }

  @Bean
  public ServiceContextProvider serviceContextProvider(SecurityContextProvider securityContextProvider) {
    // The service context it supplies is derived from the shared security context provider bean.
    return new ServiceContextProviderImpl(securityContextProvider);
  }

  @Bean
  public AuthorizationProvider authorizationProvider() {
    return new AppianAuthorizationProvider();
  }

  @Bean
  public EnsureCurrentUserIsInPrimaryDataSourceAspect ensureCurrentUserIsInPrimaryDataSourceAspect() {
    return new EnsureCurrentUserIsInPrimaryDataSourceAspect();
  }

  @Bean
  public EnsureCurrentUserIsSysAdminAspect ensureCurrentUserIsSysAdminAspect(SecurityContextProvider securityContextProvider) {
    return new EnsureCurrentUserIsSysAdminAspect(securityContextProvider);
  }

  @Bean
  public AuthorizationInterceptorProvider authorizationInterceptorProvider(final AuthorizationProvider authzProvider,
                                                                           final SecurityContextProvider secCtxProvider)
  {
    // Each call builds a new AuthorizationMethodInterceptor for the given action target name,
    // sharing the single authorization provider and security context provider. Its action name
    // resolver is created for the target interface, which is passed to ActionNameResolverImpl as a
    // raw Class.
    return new AuthorizationInterceptorProvider() {
      @Override
      public MethodInterceptor getAuthorizationInterceptor(String actionTargetName, Class<?> targetInterface) {
        return new AuthorizationMethodInterceptor(authzProvider, secCtxProvider, actionTargetName, new ActionNameResolverImpl((Class) targetInterface));
      }
    };
  }
}
