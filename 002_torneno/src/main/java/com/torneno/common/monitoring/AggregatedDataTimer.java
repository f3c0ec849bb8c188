/*
 * Drives periodic metrics logging: each timer tick adds the elapsed interval to a set of
 * per-category counters, and any category whose counter has reached its configured period is
 * collected and written to its own named log4j logger. Two kinds of work happen on each tick.
 * First, every AggregatedDataCollectorType gets a summary and a details countdown kept in a shared
 * map. Second, a fixed list of categories (records, system, news, execution, model, content,
 * types, caches, disk, search, web APIs, admin console, actions, outdated type references, data
 * sources, sites, users, quick apps) are checked one after another in source order. Most counters
 * are static, so all instances share them.
 */
package com.torneno.common.monitoring;

import com.torneno.ag.ExtendedUserProfileService;
import com.torneno.applications.ApplicationActionStats;
import com.torneno.cache.CacheManager;
import com.torneno.cache.CacheStats;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.timer.AppianTimer;
import com.torneno.content.ContentStats;
import com.torneno.content.ExtendedContentService;
import com.torneno.ix.analysis.index.ObjectRelationshipsService;
import com.torneno.object.quickapps.dataMetrics.QuickAppsMetricsLogger;
import com.torneno.object.quickapps.dataMetrics.QuickAppsStats;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.process.design.ProcessModelStats;
import com.torneno.process.design.TypeStats;
import com.torneno.process.execution.service.ExecutionStats;
import com.torneno.process.execution.service.ExtendedProcessExecutionService;
import com.torneno.rdbms.datasource.DataSourceMetricsLogger;
import com.torneno.rdbms.datasource.DataSourceStats;
import com.torneno.record.domain.RecordTypeStats;
import com.torneno.record.service.RecordTypeService;
import com.torneno.record.ui.OpaqueUrlBuilder;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.sites.SitesStats;
import com.torneno.sites.backend.SiteTemplateService;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.collaboration.StatisticsService;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentStatisticsService;
import com.torneno.tempo.rdbms.NewsStats;
import com.torneno.tempo.rdbms.RdbmsFeedSource;
import com.torneno.tempo.rdbms.RdbmsFeedSourceFactory;
import com.torneno.type.ExtendedTypeService;
import com.torneno.webapi.WebApiService;
import com.torneno.webapi.WebApiStats;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Runs as a base-timer job whose tick period comes from MonitoringConfiguration; all collection
 * happens inside timeout on the timer's thread.
 */
public class AggregatedDataTimer extends AppianTimer {
  /**
   * Version number handed to the base timer together with TIMER_ID and the period.
   */
  private static final int TIMER_VERSION = 1;
  /**
   * Each metrics category has its own named logger, so logging configuration can switch categories
   * on or off one at a time; several sections below test isInfoEnabled to skip costly collection
   * when a logger is off.
   */
  static final Logger RECORDS_METRICS_LOG = Logger.getLogger("com.appian.data-metrics.records");
  static final Logger SYSTEM_METRICS_LOG = Logger.getLogger("com.appian.data-metrics.system");
  static final Logger NEWS_METRICS_LOG = Logger.getLogger("com.appian.data-metrics.news");
  static final Logger EXECUTION_METRICS_LOG = Logger.getLogger("com.appian.data-metrics.execution");
  static final Logger MODEL_METRICS_LOG = Logger.getLogger("com.appian.data-metrics.model");
  static final Logger CONTENT_METRICS_LOG = Logger.getLogger("com.appian.data-metrics.content");
  static final Logger TYPE_METRICS_LOG = Logger.getLogger("com.appian.data-metrics.types");
  static final Logger CACHE_METRICS_LOG = Logger.getLogger("com.appian.data-metrics.cache");
  static final Logger DISK_USAGE_METRICS_LOG = Logger.getLogger("com.appian.data-metrics.disk-usage");
  static final Logger SEARCH_SERVER_METRICS_LOG = Logger.getLogger("com.appian.data-metrics.search-server");
  static final Logger SEARCH_CLUSTER_HEALTH_METRICS_LOG = Logger.getLogger("com.appian.data-metrics.search-cluster-health");
  static final Logger WEB_API_METRICS_LOG = Logger.getLogger("com.appian.data-metrics.web-apis");
  static final Logger ADMIN_CONSOLE_METRICS_LOG = Logger.getLogger("com.appian.data-metrics.admin-console");
  static final Logger ACTION_METRICS_LOG = Logger.getLogger("com.appian.data-metrics.action");
  /**
   * Receives one entry per outdated type reference, while the summary logger on the next line
   * receives a single aggregate entry per run.
   */
  static final Logger TYPES_OUTDATED_REFS_LOG = Logger.getLogger("com.appian.audit.types-outdated-refs");
  static final Logger TYPES_OUTDATED_REFS_SUMMARY_METRICS_LOG = Logger.getLogger("com.appian.data-metrics.types-outdated-refs-summary");
  static final Logger DATA_SOURCES_METRICS_LOG = Logger.getLogger("com.appian.data-metrics.data_sources");
  static final Logger SITES_METRICS_LOG = Logger.getLogger("com.appian.data-metrics.sites");
  static final Logger USER_METRICS_LOG = Logger.getLogger("com.appian.data-metrics.users");
  static final Logger QUICK_APPS_METRICS_LOG = Logger.getLogger("com.appian.data-metrics.quick-apps");

  /**
   * The fully qualified class name serves as the identifier registered with the base timer.
   */
  public static final String TIMER_ID = AggregatedDataTimer.class.getName();

  private static final Logger LOG = Logger.getLogger(AggregatedDataTimer.class);

  /**
   * Milliseconds accumulated since the category last fired. These are static, so every instance
   * shares them, and building a new instance does not reset them.
   */
  private static long recordsMetricsTime = 0;
  private static long systemMetricsTime = 0;
  private static long newsMetricsTime = 0;
  private static long executionMetricsTime = 0;
  private static long modelMetricsTime = 0;
  private static long contentMetricsTime = 0;
  private static long typeMetricsTime = 0;
  private static long cacheMetricsTime = 0;
  private static long samplingTime = 0;
  private static long diskUsageTime = 0;
  private static long searchServerMetricsTime = 0;
  private static long webApiMetricsTime = 0;
  private static long adminConsoleMetricsTime = 0;
  private static long actionMetricsTime = 0;
  private static long dataSourceMetricsTime = 0;
  private static long sitesMetricsTime = 0;
  private static long userMetricsTime = 0;
  private static long quickAppsMetricsTime = 0;
  /**
   * Elapsed time per summary or details period key of each AggregatedDataCollectorType; static and
   * therefore shared across instances.
   */
  private static HashMap<String, Long> perflogIntervalTimes = new HashMap<String, Long>();

  private final ExtendedTypeService ets;
  private final ObjectRelationshipsService ors;
  private final OpaqueUrlBuilder opaqueUrlBuilder;
  /**
   * Unlike ors, opaqueUrlBuilder and ets, these collaborators are stored without a null check, so
   * a null one only fails when its section comes due.
   */
  private DataSourceMetricsLogger dataSourceMetricsLogger;
  private SearchServerDataMetricsCollector searchServerDataMetricsCollector;
  private SearchClusterHealthMetricsCollector searchClusterHealthMetricsCollector;
  private WebApiService webApiService;
  private SiteTemplateService siteTemplateService;
  private AdminConsoleMetrics adminConsoleMetrics;
  private QuickAppsMetricsLogger quickAppsMetricsLogger;

  /**
   * Per-instance counter, unlike the static ones; the constructor seeds it so the first
   * outdated-references run comes earlier than a full period.
   */
  private long typesOutdatedRefsTime = 0;

  public AggregatedDataTimer(SearchServerDataMetricsCollector searchServerDataMetricsCollector,
      SearchClusterHealthMetricsCollector searchClusterHealthMetricsCollector,
      WebApiService webApiService,
      SiteTemplateService siteTemplateService,
      AdminConsoleMetrics adminConsoleMetrics,
      ObjectRelationshipsService ors,
      OpaqueUrlBuilder opaqueUrlBuilder,
      DataSourceMetricsLogger dataSourceMetricsLogger,
      QuickAppsMetricsLogger quickAppsMetricsLogger) {

    // The aggregation thread period from MonitoringConfiguration becomes the tick length of the
    // base timer.
    super(TIMER_ID, TIMER_VERSION,
        ((MonitoringConfiguration) ConfigurationFactory.getConfiguration(MonitoringConfiguration.class)).getAggregationThreadPeriodMs());

    this.searchServerDataMetricsCollector = searchServerDataMetricsCollector;
    this.searchClusterHealthMetricsCollector = searchClusterHealthMetricsCollector;
    this.webApiService = webApiService;
    this.siteTemplateService = siteTemplateService;
    this.adminConsoleMetrics = adminConsoleMetrics;
    // checkNotNull throws NullPointerException during construction if ors is missing, rather than
    // failing later inside timeout.
    this.ors = Preconditions.checkNotNull(ors);
    ServiceContext ctx = ServiceLocator.getAdministratorServiceContext();
    // The type service is looked up through the administrator service context instead of being
    // passed in, and it must resolve to a non-null service.
    ets = Preconditions.checkNotNull((ExtendedTypeService) ServiceLocator.getService(ctx,
        "extended-type-service"));
    this.opaqueUrlBuilder = Preconditions.checkNotNull(opaqueUrlBuilder);
    this.dataSourceMetricsLogger = dataSourceMetricsLogger;
    this.quickAppsMetricsLogger = quickAppsMetricsLogger;

    MonitoringConfiguration config = (MonitoringConfiguration) ConfigurationFactory.getConfiguration(MonitoringConfiguration.class);
    // Makes the first outdated-references run fire early. For example, with a 60-minute period the
    // counter starts at 60 - 30 = 30 minutes, so the first run is due after 30 more minutes of
    // ticks. With a 20-minute period the difference is negative, so the counter starts at the full
    // period and the first tick runs it.
    long startTimeForTypesOutdatedRefsLog = config.getTypesOutdatedRefsMs() - getTypesOutdatedRefsLogInitialTriggeredTime();
    typesOutdatedRefsTime = startTimeForTypesOutdatedRefsLog >= 0 ? startTimeForTypesOutdatedRefsLog : config.getTypesOutdatedRefsMs();

    // Seeds both keys of every collector type with 0. timeout unboxes the map value with +=, so a
    // missing key would throw NullPointerException there. Because the map is static, each new
    // instance also zeroes these countdowns.
    for (AggregatedDataCollectorType adc : AggregatedDataCollectorType.values()) {
      perflogIntervalTimes.put(adc.getSummaryPeriodKey(), 0L);
      perflogIntervalTimes.put(adc.getDetailsPeriodKey(), 0L);
    }
  }

  @VisibleForTesting
  long getTypesOutdatedRefsLogInitialTriggeredTime() {
    // Subtracted from the outdated-references period in the constructor; tests can override it to
    // control when the first run happens.
    return TimeUnit.MINUTES.toMillis(30);
  }

  @Override
  public void timeout() throws Exception {
    // Configuration is read again on every tick, so changes to the per-category periods apply from
    // the next tick on.
    MonitoringConfiguration config = (MonitoringConfiguration) ConfigurationFactory.getConfiguration(MonitoringConfiguration.class);

    // Every counter advances by the same interval before any category is checked, so all
    // categories see the same elapsed time on this tick.
    long interval = getInterval();
    recordsMetricsTime += interval;
    systemMetricsTime += interval;
    newsMetricsTime += interval;
    executionMetricsTime += interval;
    modelMetricsTime += interval;
    contentMetricsTime += interval;
    typeMetricsTime += interval;
    cacheMetricsTime += interval;
    samplingTime += interval;
    diskUsageTime += interval;
    searchServerMetricsTime += interval;
    webApiMetricsTime += interval;
    adminConsoleMetricsTime += interval;
    actionMetricsTime += interval;
    typesOutdatedRefsTime += interval;
    dataSourceMetricsTime += interval;
    sitesMetricsTime += interval;
    userMetricsTime += interval;
    quickAppsMetricsTime += interval;

    // Summary and details each keep their own countdown per collector type, so they can fire at
    // different rates.
    for (AggregatedDataCollectorType adc : AggregatedDataCollectorType.values()) {
      Long summaryInterval = perflogIntervalTimes.get(adc.getSummaryPeriodKey());
      summaryInterval += interval;
      perflogIntervalTimes.put(adc.getSummaryPeriodKey(), summaryInterval);

      // Fires once the accumulated time reaches the period, then resets to 0 and drops any
      // overshoot. For example, with a 60000 ms interval and a 150000 ms period the totals are
      // 60000, 120000 and 180000, so it fires on the third tick and then every third tick after
      // that.
      if (adc.getSummaryPeriod(config) <= summaryInterval) {
        adc.getSummaryLogger().info(AggregatedDataCollectorProvider.getAggregatedDataCollector(adc).getAndResetSummary());
        perflogIntervalTimes.put(adc.getSummaryPeriodKey(), 0L);
      }

      Long detailsInterval = perflogIntervalTimes.get(adc.getDetailsPeriodKey());
      detailsInterval += interval;
      perflogIntervalTimes.put(adc.getDetailsPeriodKey(), detailsInterval);

      if (adc.getDetailsPeriod(config) <= detailsInterval) {
        // Each detail row goes to the details logger as its own entry; getAndResetDetails empties
        // the collector, so rows are logged only once.
        List<List<Object>> detailList = AggregatedDataCollectorProvider.getAggregatedDataCollector(adc).getAndResetDetails();
        for (List<Object> detail : detailList){
          adc.getDetailsLogger().info(detail);
        }
        perflogIntervalTimes.put(adc.getDetailsPeriodKey(), 0L);
      }
    }

    // The records stats call runs with administrator rights. The counter is reset inside the
    // runnable after logging, so if the stats call throws, the counter stays due and the next tick
    // tries again.
    if (config.getRecordsMetricsPeriodMs() <= recordsMetricsTime) {

      SpringSecurityContextHelper.runAsAdmin(new Runnable() {
        @Override
        public void run() {
          RecordTypeService recordTypeService = ApplicationContextHolder.getBean(RecordTypeService.class);
          RecordTypeStats rtStats = recordTypeService.getRecordTypeStats();
          RECORDS_METRICS_LOG.info(RecordsMetrics.getStatsAsList(rtStats));
          recordsMetricsTime = 0;
        }
      });
    }

    // Load-average samples are taken on their own period, which is separate from the period at
    // which system metrics are logged.
    if (config.getSamplingPeriodMs() <= samplingTime) {
      AppServerSystemMetricsCollector.collectSystemLoadAverageSamples();
      samplingTime = 0;
    }

    // getAndResetAppServerSystemMetrics clears what it returns, so each system entry covers only
    // the time since the previous one.
    if (config.getSystemMetricsPeriodMs() <= systemMetricsTime) {
      SYSTEM_METRICS_LOG.info(AppServerSystemMetricsCollector.getAndResetAppServerSystemMetrics());
      systemMetricsTime = 0;
    }

    // There is no catch here, so an exception from the feed source propagates out of timeout after
    // finally resets the counter, and the sections after this one do not run on that tick.
    if (config.getNewsMetricsPeriodMs() <= newsMetricsTime) {
      try {
        RdbmsFeedSource feedSource = RdbmsFeedSourceFactory.getFeedSource();
        NewsStats stats = feedSource.getNewsStats(ServiceLocator.getAdministratorServiceContext());
        NEWS_METRICS_LOG.info(NewsMetrics.getStatsAsList(stats));
      }
      finally {
        newsMetricsTime = 0;
      }
    }

    // Errors are caught and logged here, so a failing execution service does not stop the later
    // sections; finally still resets the counter.
    if (config.getExecutionMetricsPeriodMs() <= executionMetricsTime) {
      try {
        ServiceContext ctx = ServiceLocator.getAdministratorServiceContext();
        ExtendedProcessExecutionService ees = (ExtendedProcessExecutionService) ServiceLocator.getService(ctx,
            "extended-process-execution-service");

        ExecutionStats stats = ees.getExecutionStats();
        EXECUTION_METRICS_LOG.info(ExecutionMetrics.getStatsAsList(stats));
      }
      catch (Exception e) {
        LOG.error("Caught exception getting execution stats: " + e, e);
      }
      finally {
        executionMetricsTime = 0;
      }
    }

    if (config.getModelMetricsPeriodMs() <= modelMetricsTime) {
      try {
        ServiceContext ctx = ServiceLocator.getAdministratorServiceContext();
        ExtendedProcessDesignService eds = (ExtendedProcessDesignService) ServiceLocator.getService(ctx,
            "extended-process-design-service");

        ProcessModelStats stats = eds.getProcessModelStats();
        MODEL_METRICS_LOG.info(ProcessModelMetrics.getStatsAsList(stats));
      }
      catch (Exception e) {
        LOG.error("Caught exception getting model stats: " + e, e);
      }
      finally {
        modelMetricsTime = 0;
      }
    }

    // Collaboration statistics from the statistics and content statistics services are merged into
    // the content stats before they are logged. As with news, an exception leaves timeout.
    if (config.getContentMetricsPeriodMs() <= contentMetricsTime) {
      try {
        ServiceContext ctx = ServiceLocator.getAdministratorServiceContext();
        ExtendedContentService ecs = (ExtendedContentService) ServiceLocator.getService(ctx,
            "extended-content-service");

        ContentStats stats = ecs.getContentStats();
        StatisticsService ss = ServiceLocator.getStatisticsService(ctx);
        ContentStatisticsService css = ServiceLocator.getContentStatisticsService(ctx);
        ContentMetrics.populateCollabStatMetrics(stats, css, ss);
        CONTENT_METRICS_LOG.info(ContentMetrics.getStatsAsList(stats));
      } finally {
        contentMetricsTime = 0;
      }
    }

    // Uses the type service resolved in the constructor rather than looking it up on each run.
    if (config.getTypeMetricsPeriodMs() <= typeMetricsTime) {
      try {
        TypeStats stats = ets.getTypeStats();
        TYPE_METRICS_LOG.info(TypeMetrics.getStatsAsList(stats));
      }
      catch (Exception e) {
        LOG.error("Caught exception getting type stats: " + e, e);
      }
      finally {
        typeMetricsTime = 0;
      }
    }

    // When the cache logger is off, nothing is collected, but the counter is still reset so the
    // check waits another full period.
    if (config.getCacheMetricsPeriodMs() <= cacheMetricsTime) {
      if (CACHE_METRICS_LOG.isInfoEnabled()) {
        try {
          Set<String> cacheNames = CacheManager.getInstance().getCacheNames();
          // Log the cache stats for every cache separately
          for (String name : cacheNames) {
            // A fresh CacheStats is built for each cache name, so each cache is logged as a
            // separate entry.
            CacheStats stats = new CacheStats();
            stats.setName(name);
            stats.setCacheStatistics(CacheManager.getInstance().getCache(name).getCacheStatistics());
            if (null != stats) {
              CACHE_METRICS_LOG.info(CacheMetrics.getStatsAsList(stats));
            }
          }
        } catch (Exception e) {
          LOG.error("Error retrieving cache: " + e, e);
        }
      }
      cacheMetricsTime = 0;
    }

    // Each row returned by the disk usage collector is logged as its own entry.
    if (config.getDiskUsageMetricsPeriodMs() <= diskUsageTime) {
      if (DISK_USAGE_METRICS_LOG.isInfoEnabled()) {
        List<List<Object>> logList = AppServerDiskUsageMetricsCollector.getDiskUsage();
        for (List<Object> log : logList) {
          DISK_USAGE_METRICS_LOG.info(log);
        }
      }
      diskUsageTime = 0;
    }

    // Search server metrics and cluster health share one counter and period; each is gated by its
    // own logger, and the single reset covers both.
    if (config.getSearchServerMetricsPeriodMs() <= searchServerMetricsTime) {
      if (SEARCH_SERVER_METRICS_LOG.isInfoEnabled()) {
        List<SearchServerDataMetrics> searchServerMetricsData = searchServerDataMetricsCollector.getSearchServerDataMetrics();
        for (SearchServerDataMetrics log : searchServerMetricsData) {
          SEARCH_SERVER_METRICS_LOG.info(log.getDataMetricsAsList());
        }
      }
      if (SEARCH_CLUSTER_HEALTH_METRICS_LOG.isInfoEnabled()) {
        SEARCH_CLUSTER_HEALTH_METRICS_LOG.info(searchClusterHealthMetricsCollector.getSearchClusterHealthMetrics().getDataMetricsAsList());
      }
      searchServerMetricsTime = 0;
    }

    // The stats are gathered as administrator, and only when the web API logger is on; the counter
    // resets either way.
    if (config.getWebApiMetricsPeriodsMs() <= webApiMetricsTime) {
      if (WEB_API_METRICS_LOG.isInfoEnabled()) {
        SpringSecurityContextHelper.runAsAdmin(new Runnable() {
          @Override
          public void run() {
            WebApiStats webApiStats = webApiService.getWebApiStats();
            WEB_API_METRICS_LOG.info(WebApiMetrics.getStatsAsList(webApiStats));
          }
        });
      }
      webApiMetricsTime = 0;
    }

    // Every admin console stat is logged as a separate entry.
    if (config.getAdminConsoleMetricsPeriodsMs() <= adminConsoleMetricsTime) {
      if (ADMIN_CONSOLE_METRICS_LOG.isInfoEnabled()) {
        SpringSecurityContextHelper.runAsAdmin(new Runnable() {
          @Override
          public void run() {
            List<AdminConsoleMetrics.AdminConsoleMetricStat> adminConsoleStats = adminConsoleMetrics.getAdminConsoleStats();
            for (AdminConsoleMetrics.AdminConsoleMetricStat stat : adminConsoleStats) {
              ADMIN_CONSOLE_METRICS_LOG.info(AdminConsoleMetrics.getStatAsList(stat));
            }
          }
        });
      }
      adminConsoleMetricsTime = 0;
    }

    // populateActionMetrics completes the action stats using the administrator context before they
    // are logged; exceptions propagate after the counter resets.
    if (config.getActionMetricsPeriodMs() <= actionMetricsTime) {
      try {
        ServiceContext sc = ServiceLocator.getAdministratorServiceContext();
        ExtendedContentService ecs = (ExtendedContentService) ServiceLocator.getService(sc,
            "extended-content-service");

        ApplicationActionStats stats = ecs.getApplicationActionStats();
        ActionMetrics.populateActionMetrics(stats, sc);
        ACTION_METRICS_LOG.info(ActionMetrics.getStatsAsList(stats));
      }
      finally {
        actionMetricsTime = 0;
      }
    }

    // This counter is reset before collecting, so a failure inside collect still waits a full
    // period before the next attempt.
    if (config.getTypesOutdatedRefsMs() <= typesOutdatedRefsTime) {
      typesOutdatedRefsTime = 0;
      // A new collector is built and collect runs once, and that one run feeds both the
      // per-reference log and the summary log.
      if (TYPES_OUTDATED_REFS_LOG.isInfoEnabled() || TYPES_OUTDATED_REFS_SUMMARY_METRICS_LOG.isInfoEnabled()) {
        TypesOutdatedRefsCollector typesOutdatedRefsCollector = new TypesOutdatedRefsCollector(ets, ors, opaqueUrlBuilder);
        typesOutdatedRefsCollector.collect();

        if (TYPES_OUTDATED_REFS_LOG.isInfoEnabled()) {
          List<TypesOutdatedRefs> typesOutdatedRefsData = typesOutdatedRefsCollector.getTypesOutdatedRefsMetrics();
          for (TypesOutdatedRefs typesOutdatedRefs : typesOutdatedRefsData) {
            TYPES_OUTDATED_REFS_LOG.info(typesOutdatedRefs.getDataMetricsAsList());
          }
        }

        if (TYPES_OUTDATED_REFS_SUMMARY_METRICS_LOG.isInfoEnabled()) {
          TypesOutdatedRefsSummary typesOutdatedRefsSummary = typesOutdatedRefsCollector.getTypesOutdatedRefsSummaryMetrics();
          TYPES_OUTDATED_REFS_SUMMARY_METRICS_LOG.info(typesOutdatedRefsSummary.getDataMetricsAsList());
        }
      }
    }
    // The lambda plays the same administrator-run role as the anonymous Runnables elsewhere; the
    // counter resets even when the logger is off.
    if (config.getDataSourceMetricsPeriodMs() <= dataSourceMetricsTime) {
      if (DATA_SOURCES_METRICS_LOG.isInfoEnabled()) {
        SpringSecurityContextHelper.runAsAdmin(() -> {
          DataSourceStats dataSourceStats = dataSourceMetricsLogger.getMetrics();
          DATA_SOURCES_METRICS_LOG.info(dataSourceStats.getAsList());
        });
      }
      dataSourceMetricsTime = 0;
    }

    // As with records, the reset sits inside the administrator runnable, so it happens only after
    // the sites stats are logged.
    if (config.getSitesMetricsPeriodMs() <= sitesMetricsTime) {
      SpringSecurityContextHelper.runAsAdmin(new Runnable() {
        @Override
        public void run() {
          SitesStats sitesStats = siteTemplateService.getSitesStats();
          SITES_METRICS_LOG.info(SitesMetrics.getStatsAsList(sitesStats));
          sitesMetricsTime = 0;
        }
      });
    }

    // The administrator context is obtained from ServiceContextFactory here, and the user profile
    // service is resolved by name on every run.
    if (config.getUserMetricsPeriodMs() <= userMetricsTime) {
      try {
        ServiceContext adminSc = ServiceContextFactory.getAdministratorServiceContext();
        ExtendedUserProfileService userProfileService = (ExtendedUserProfileService) ServiceLocator.getService(adminSc,
            "personalization-extended-user-profile-service");
        UserStats stats = userProfileService.getUserStats();
        USER_METRICS_LOG.info(UserMetrics.getStatsAsList(stats));
      }
      finally {
        userMetricsTime = 0;
      }
    }

    // The counter is reset only inside the runnable, after the quick apps stats are logged.
    if (config.getQuickAppsMetricsPeriodMs() <= quickAppsMetricsTime) {
      SpringSecurityContextHelper.runAsAdmin(new Runnable() {
        @Override
        public void run() {
          QuickAppsStats quickAppsStats = quickAppsMetricsLogger.getQuickAppsStats();
          QUICK_APPS_METRICS_LOG.info(QuickAppsMetrics.getStatsAsList(quickAppsStats));
          quickAppsMetricsTime = 0;
        }
      });
    }
  }
}
