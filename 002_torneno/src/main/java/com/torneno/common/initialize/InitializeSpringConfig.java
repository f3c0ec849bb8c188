/*
 * Spring configuration that supplies two beans. The first is a TimeZoneInfoProvider built from the
 * discussion metadata, process design, process execution and analytics services, all looked up
 * under an administrator service context, together with the access flag that the service config
 * gives for that context. The second is a PingJMS instance.
 */
package com.torneno.common.initialize;

import com.torneno.forums.model.ExtendedDiscussionMetadataService;
import com.torneno.process.analytics2.service.OceanService;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.process.execution.service.ExtendedProcessExecutionService;
import com.torneno.services.ProcessKougarServiceConfig;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class InitializeSpringConfig {
  @Bean
  TimeZoneInfoProvider provideTimeZoneLoader() {
    ServiceContext sc = ServiceContextFactory.getAdministratorServiceContext();
    ExtendedDiscussionMetadataService dmcs = (ExtendedDiscussionMetadataService) ServiceLocator.getService(sc, "extended-discussion-metadata-service");
    ExtendedProcessDesignService pds = (ExtendedProcessDesignService) ServiceLocator.getService(sc, "extended-process-design-service");
    ExtendedProcessExecutionService pes = ((ExtendedProcessExecutionService) ServiceLocator.getService(sc, "extended-process-execution-service"));
    OceanService pas = ((OceanService) ServiceLocator.getProcessAnalyticsService2(sc));
    // The flag is computed once, when the bean is created, using the administrator context.
    boolean canAccess = ProcessKougarServiceConfig.getConfig().canAccess(sc);

    return new TimeZoneInfoProvider(dmcs, pds, pes, pas, canAccess);
  }

  @Bean
  PingJMS providePingJms() {
    return new PingJMS();
  }

}
