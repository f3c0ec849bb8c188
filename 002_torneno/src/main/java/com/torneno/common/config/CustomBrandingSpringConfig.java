/*
 * Builds the CustomBrandingImages bean from the extended content service, looked up by name, plus
 * the injected resource loader and content utilities.
 */
package com.torneno.common.config;

import com.torneno.content.ExtendedContentService;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suite.cfg.CustomBrandingImages;
import com.torneno.suite.cfg.adminconsole.AdminConsoleContentUtils;
import com.torneno.suiteapi.common.ServiceLocator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CustomBrandingSpringConfig {

    @Bean
    public CustomBrandingImages customBrandingImages(ResourceLoader resourceLoader, AdminConsoleContentUtils contentUtils) {
        // One administrator context is used both for the service lookup and as the context handed
        // to the bean.
        ServiceContext adminServiceContext = ServiceContextFactory.getAdministratorServiceContext();
        return new CustomBrandingImages((ExtendedContentService) ServiceLocator.getService(
            adminServiceContext,
            "extended-content-service"
        ),
        resourceLoader,
        contentUtils,
        adminServiceContext);
    }
}
