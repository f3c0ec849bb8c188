/*
 * Builds the monitoring beans from dependencies that the imported search, analysis and
 * configuration-object setups provide: the search client manager, the object relationships service
 * and the admin console configuration object. Each factory method hands its injected dependency to
 * one collector or logger. Both search collectors receive the same ClientManager bean.
 */
package com.torneno.common.monitoring;

import com.appian.es.client.ClientManager;
import com.torneno.common.config.ConfigObjectSpringConfig;
import com.torneno.common.persistence.search.AppianSearchSpringConfig;
import com.torneno.ix.analysis.index.ObjectRelationshipsService;
import com.torneno.ix.spring.IxSpringConfig;
import com.torneno.suite.cfg.adminconsole.AdminConsoleConfigObject;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ AppianSearchSpringConfig.class, IxSpringConfig.class, ConfigObjectSpringConfig.class })
public class MonitoringSpringConfig {

  @Bean
  SearchServerDataMetricsCollector searchServerDataMetricsCollector(ClientManager clientManager) {
    return new SearchServerDataMetricsCollector(clientManager);
  }

  @Bean
  SearchClusterHealthMetricsCollector searchClusterHealthMetricsCollector(ClientManager clientManager) {
    return new SearchClusterHealthMetricsCollector(clientManager);
  }

  @Bean
  DesignErrorLogger designErrorLogger(ObjectRelationshipsService objectRelationshipsService) {
    return new DesignErrorLogger(objectRelationshipsService);
  }

  @Bean
  AdminConsoleMetrics adminConsoleMetrics(AdminConsoleConfigObject adminConsoleConfigObject) {
    // The configurations come from a static call, and the injected bean is not passed on.
    // Declaring it as a parameter still makes Spring create that bean before this method runs.
    return new AdminConsoleMetrics(AdminConsoleConfigObject.getAllAdministeredConfigurations());
  }

  @Bean
  ProductMetricsReaction productMetricsReaction() {
    return new ProductMetricsReaction();
  }
}
