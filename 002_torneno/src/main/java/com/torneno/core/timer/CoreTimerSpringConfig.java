/*
 * Spring configuration whose bean methods each build a timer and register it, so creating the bean
 * starts that timer's thread inside an application server. The imported web API and monitoring
 * configurations are loaded together with this one, and the aggregated data timer receives its
 * collaborators as bean parameters from the context. Registration ignores an id that is already
 * present, so a second context in the same JVM starts no duplicate timer until
 * AppianTimerSystem.initialize has cleared the registry; its bean would then be an instance that
 * never runs.
 */
package com.torneno.core.timer;

import com.torneno.common.monitoring.AdminConsoleMetrics;
import com.torneno.common.monitoring.AggregatedDataTimer;
import com.torneno.common.monitoring.MonitoringSpringConfig;
import com.torneno.common.monitoring.SearchClusterHealthMetricsCollector;
import com.torneno.common.monitoring.SearchServerDataMetricsCollector;
import com.torneno.core.timer.timers.TransientTopicHeartbeat;
import com.torneno.ix.analysis.index.ObjectRelationshipsService;
import com.torneno.record.ui.OpaqueUrlBuilder;
import com.torneno.webapi.WebApiService;
import com.torneno.webapi.WebApiSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ WebApiSpringConfig.class, MonitoringSpringConfig.class })
public class CoreTimerSpringConfig {

  @Bean
  TransientTopicHeartbeat transientTopicHeartbeat() {
    TransientTopicHeartbeat transientTopicHeartbeat = new TransientTopicHeartbeat();
    AppianTimerSystem.register(transientTopicHeartbeat);
    return transientTopicHeartbeat;
  }

  @Bean
  AggregatedDataTimer aggregatedDataTimer(SearchServerDataMetricsCollector searchServerDataMetricsCollector, final SearchClusterHealthMetricsCollector searchClusterHealthMetricsCollector, final WebApiService webApiService,
               final AdminConsoleMetrics adminConsoleMetrics, final ObjectRelationshipsService ors, final OpaqueUrlBuilder opaqueUrlBuilder) {
    AggregatedDataTimer timer = new AggregatedDataTimer(searchServerDataMetricsCollector, searchClusterHealthMetricsCollector, webApiService, adminConsoleMetrics, ors, opaqueUrlBuilder);
    AppianTimerSystem.register(timer);
    return timer;
  }

}
