/*
 * Spring configuration that builds three timer beans and hands each one to
 * AppianTimerSystem.register as it is created, so a timer thread starts when Spring instantiates
 * the bean, provided the process runs in an application server. The imported configurations supply
 * the collectors, loggers and services that Spring injects into the aggregated data timer's
 * factory method. Each factory returns the timer even when registration was skipped or its id was
 * already registered. In those cases the bean exists, but no timer thread was started for it.
 */
package com.torneno.common.timer;

import com.torneno.common.config.AppianServicesSpringConfig;
import com.torneno.common.monitoring.AdminConsoleMetrics;
import com.torneno.common.monitoring.AggregatedDataTimer;
import com.torneno.common.monitoring.MonitoringSpringConfig;
import com.torneno.common.monitoring.SearchClusterHealthMetricsCollector;
import com.torneno.common.monitoring.SearchServerDataMetricsCollector;
import com.torneno.core.timer.timers.TransientTopicHeartbeat;
import com.torneno.ix.analysis.index.ObjectRelationshipsService;
import com.torneno.object.quickapps.QuickAppsSpringConfig;
import com.torneno.object.quickapps.dataMetrics.QuickAppsMetricsLogger;
import com.torneno.rdbms.datasource.DataSourceLoggingSpringConfig;
import com.torneno.rdbms.datasource.DataSourceMetricsLogger;
import com.torneno.record.ui.OpaqueUrlBuilder;
import com.torneno.sites.backend.SiteTemplateService;
import com.torneno.webapi.WebApiService;
import com.torneno.webapi.WebApiSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * These imports make the beans needed by the aggregatedDataTimer parameters available; removing
 * one leaves a parameter without a candidate bean, and the context fails to start.
 */
@Configuration
@Import({WebApiSpringConfig.class,
         MonitoringSpringConfig.class,
         DataSourceLoggingSpringConfig.class,
         AppianServicesSpringConfig.class,
         QuickAppsSpringConfig.class})
public class CoreTimerSpringConfig {
  @Bean
  TransientTopicHeartbeat transientTopicHeartbeat() {
    TransientTopicHeartbeat transientTopicHeartbeat = new TransientTopicHeartbeat();
    // register runs before the bean is returned, so the heartbeat's thread can already be running
    // before Spring has finished building the rest of the context.
    AppianTimerSystem.register(transientTopicHeartbeat);
    return transientTopicHeartbeat;
  }

  @Bean
  ObjectSynchronizationTimer objectSynchronizationTimer() {
    ObjectSynchronizationTimer objectSynchronizationTimer = new ObjectSynchronizationTimer();
    AppianTimerSystem.register(objectSynchronizationTimer);
    return objectSynchronizationTimer;
  }

  // Spring resolves all nine parameters by type from the imported configurations; they are then
  // passed to the constructor in its declared order.
  @Bean
  AggregatedDataTimer aggregatedDataTimer(SearchServerDataMetricsCollector searchServerDataMetricsCollector,
                                          SearchClusterHealthMetricsCollector searchClusterHealthMetricsCollector,
                                          WebApiService webApiService,
                                          SiteTemplateService siteTemplateService,
                                          AdminConsoleMetrics adminConsoleMetrics,
                                          ObjectRelationshipsService ors,
                                          OpaqueUrlBuilder opaqueUrlBuilder,
                                          DataSourceMetricsLogger dataSourceMetricsLogger,
                                          QuickAppsMetricsLogger quickAppsMetricsLogger) {
    AggregatedDataTimer timer = new AggregatedDataTimer(searchServerDataMetricsCollector,
                                                        searchClusterHealthMetricsCollector,
                                                        webApiService,
                                                        siteTemplateService,
                                                        adminConsoleMetrics,
                                                        ors,
                                                        opaqueUrlBuilder,
                                                        dataSourceMetricsLogger,
                                                        quickAppsMetricsLogger);
    // Registration happens only after the timer has been fully constructed with its dependencies,
    // so its thread never sees a partly built timer.
    AppianTimerSystem.register(timer);
    return timer;
  }
}
