/*
 * Registers Spring beans for the config package: a SpringResourceLoader wrapping Spring's own
 * resource loader, a placeholder configurer, salt beans, a cover photos folder and a Validation.
 * Several beans get their services from ServiceLocator under an administrator service context
 * rather than through injection.
 */
package com.torneno.common.config;

import com.torneno.ag.ExtendedUserProfileService;
import com.torneno.ag.security.SaltCreator;
import com.torneno.ag.security.Sha1PrngSaltGenerator;
import com.torneno.ag.security.SystemSaltProvider;
import com.torneno.core.data.validation.Validation;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.tempo.config.CoverPhotosFolder;
import com.torneno.type.annotation.Validator;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

@Configuration
public class ConfigObjectSpringConfig {
    @Bean
    public SpringResourceLoader springResourceLoader(org.springframework.core.io.ResourceLoader resourceLoader) {
        return new SpringResourceLoader(resourceLoader);
    }

    /**
     * Lets ${...} placeholders in bean definitions resolve against the context's property sources.
     */
    @Bean
    public PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }

    @Bean
    public SystemSaltProvider systemSaltProvider() {
        // The service is found by its string name and cast, so a different type registered under
        // that name fails here with a ClassCastException.
        ExtendedUserProfileService extendedUserService = (ExtendedUserProfileService) ServiceLocator.getService(
            ServiceContextFactory.getAdministratorServiceContext(),
            "personalization-extended-user-profile-service");
        return new SystemSaltProvider(extendedUserService, new Sha1PrngSaltGenerator());
    }

    @Bean
    public SaltCreator saltCreator(SystemSaltProvider systemSaltProvider) {
        return new SaltCreator(systemSaltProvider);
    }

    @Bean
    public CoverPhotosFolder coverPhotosFolder() {
        ContentService contentService = ServiceLocator.getContentService(ServiceContextFactory.getAdministratorServiceContext());
        return new CoverPhotosFolder(contentService);
    }

   @Bean
   public Validation validation(Optional<List<Validator>> validators, TypeService typeService) {
      // Builds Validation under an administrator security context rather than whatever context is
      // active while the bean is created.
      return SpringSecurityContextHelper.runAsAdmin(
         () -> new Validation(validators, typeService)
      );
   }

}
