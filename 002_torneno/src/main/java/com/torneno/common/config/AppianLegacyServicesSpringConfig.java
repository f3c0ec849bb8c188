/*
 * Registers legacy platform services as Spring beans, acquiring each from the primary service
 * manager together with the injected service context provider and authorization interceptor
 * provider. Importing AppianSharedSpringConfig puts those two providers' bean definitions in the
 * same context, so the field injection below can be satisfied. Every service bean method delegates
 * to getLegacyService with its interface. legacyServiceProvider is the exception: it is built
 * directly from the service context provider alone.
 */
package com.torneno.common.config;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.ag.ExtendedUserProfileService;
import com.torneno.ag.ExtendedUserService;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.services.AuthorizationInterceptorProvider;
import com.torneno.services.ContextSensitiveSingletonService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.cfg.personalization.PersonalizationConfigService;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.GroupTypeService;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.torneno.suiteapi.personalization.UserService;
import com.torneno.suiteapi.portal.GlobalizationService;
import com.torneno.suiteapi.portal.PortalNotificationService;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.type.ExtendedTypeService;

import javax.inject.Inject;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Spring configuration module for legacy (non-spring-native) Appian services.  These services should be used
 * in the context of the application security services, where users are actually making requests to Appian.
 */
@Configuration
@Import(AppianSharedSpringConfig.class)
public class AppianLegacyServicesSpringConfig {
  /**
   * Field injection lets the private helper use both providers without each bean method declaring
   * them as parameters.
   */
  @Inject private ServiceContextProvider svcCtxProvider;
  @Inject private AuthorizationInterceptorProvider authzInterceptorProvider;

  /**
   * The service is acquired from the primary service manager with the request context and
   * authorization providers.
   */
  private <T extends ContextSensitiveSingletonService> T getLegacyService(Class<T> serviceInterface) {
    // The interceptor provider passed here is the anonymous one from AppianSharedSpringConfig. It
    // creates a new AuthorizationMethodInterceptor for each action target and interface it is
    // asked about.
    return ServiceLocator.getPrimary().getServiceManager().acquire(serviceInterface, svcCtxProvider, authzInterceptorProvider);
  }

  @Bean
  public PortalNotificationService portalNotificationService() {
	  return getLegacyService(PortalNotificationService.class);
  }

  /**
   * AppianServicesSpringConfig also has a userService bean method, and this explicit name keeps
   * this bean from taking that same default name.
   */
  @Bean(name = "legacyUserService")
  public UserService userService() {
    return getLegacyService(UserService.class);
  }

  @Bean
  public ExtendedUserService extendedUserService() {
    return getLegacyService(ExtendedUserService.class);
  }

  @Bean
  public ExtendedTypeService extendedTypeService() {
    return getLegacyService(ExtendedTypeService.class);
  }

  @Bean
  public ProcessDesignService processDesignService() {
    return getLegacyService(ProcessDesignService.class);
  }

  @Bean
  public ExtendedProcessDesignService extendedProcessDesignService() {
    return getLegacyService(ExtendedProcessDesignService.class);
  }

  @Bean
  public UserProfileService userProfileService() {
    return getLegacyService(UserProfileService.class);
  }

  @Bean
  public ExtendedUserProfileService extendedUserProfileService() {
    return getLegacyService(ExtendedUserProfileService.class);
  }

  @Bean
  public PersonalizationConfigService personalizationConfigService() {
    return getLegacyService(PersonalizationConfigService.class);
  }

  @Bean
  public GroupService groupService() {
    return getLegacyService(GroupService.class);
  }

  @Bean
  public GroupTypeService groupTypeService() {
    return getLegacyService(GroupTypeService.class);
  }

  @Bean
  public GlobalizationService globalizationService() {
    return getLegacyService(GlobalizationService.class);
  }

  @Bean
  public ExtendedGroupService extendedGroupService() {
    return getLegacyService(ExtendedGroupService.class);
  }

  @Bean
  public LegacyServiceProvider legacyServiceProvider() {
    // Only the service context provider is passed, and the authorization interceptor provider is
    // not used here.
    return new LegacyServiceProviderImpl(svcCtxProvider);
  }
}
