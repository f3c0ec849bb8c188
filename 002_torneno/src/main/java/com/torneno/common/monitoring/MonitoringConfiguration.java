/*
 * Supplies monitoring settings read from a resource bundle, named conf.monitoring unless a caller
 * passes another name. Every period getter calls the inherited getDuration with a property key,
 * the SECOND unit constant and a fallback already in milliseconds, so a missing key yields one of
 * the defaults declared below. The last few getters read a boolean flag and a string the same way,
 * each with its own fallback.
 */
package com.torneno.common.monitoring;

import static com.atlassian.core.util.DateUtils.Duration.SECOND;

import com.torneno.common.config.AbstractConfiguration;

import java.util.concurrent.TimeUnit;

public class MonitoringConfiguration extends AbstractConfiguration {

  /**
   * Defaults are held in milliseconds. 15 s is 15,000 ms here, and it backs both the aggregation
   * timer and the system sampling period.
   */
  private static final long DEFAULT_SAMPLING_PERIOD_MS = TimeUnit.SECONDS.toMillis(15);
  /**
   * 5 minutes, or 300,000 ms. It is the fallback for any caller-supplied summary key and for the
   * system, engine gateway and web API summary periods.
   */
  private static final long DEFAULT_SUMMARY_PERIOD_MS = TimeUnit.MINUTES.toMillis(5);
  private static final long DEFAULT_DETAILS_PERIOD_MS = TimeUnit.HOURS.toMillis(1);
  /**
   * 12 hours, or 43,200,000 ms. It is the fallback for most of the per-area METRICS_PERIOD keys
   * read below.
   */
  private static final long DEFAULT_METRICS_PERIOD_MS = TimeUnit.HOURS.toMillis(12);
  /**
   * Equal to the summary default but a separate constant, so changing one does not move the other.
   */
  private static final long DEFAULT_SEARCH_SERVER_PERIOD_MS = TimeUnit.MINUTES.toMillis(5);
  private static final long DEFAULT_TYPES_OUTDATED_REFS_PERIOD_MS = TimeUnit.HOURS.toMillis(12);

  public MonitoringConfiguration() {
    this("conf.monitoring");
  }

  public MonitoringConfiguration(String resourceBundle) {
    super(resourceBundle, true);
  }

  public long getAggregationThreadPeriodMs() {
    return getDuration("timer.PERIOD", SECOND, DEFAULT_SAMPLING_PERIOD_MS);
  }

  /**
   * The caller chooses the key, so several components can read their own settings while sharing
   * the 5-minute fallback.
   */
  public long getSummaryPeriodMs(String key) {
    return getDuration(key, SECOND, DEFAULT_SUMMARY_PERIOD_MS);
  }

  public long getDetailsPeriodMs(String key) {
    return getDuration(key, SECOND, DEFAULT_DETAILS_PERIOD_MS);
  }

  public long getRecordsMetricsPeriodMs() {
    return getDuration("records.METRICS_PERIOD", SECOND, DEFAULT_METRICS_PERIOD_MS);
  }

  public long getSystemMetricsPeriodMs() {
    // Like engine_gateway, this METRICS_PERIOD key falls back to 5 minutes rather than to the
    // 12-hour metrics default.
    return getDuration("system.METRICS_PERIOD", SECOND, DEFAULT_SUMMARY_PERIOD_MS);
  }

  public long getSamplingPeriodMs() {
    return getDuration("system.SAMPLING_PERIOD", SECOND, DEFAULT_SAMPLING_PERIOD_MS);
  }

  public long getNewsMetricsPeriodMs() {
    return getDuration("news.METRICS_PERIOD", SECOND, DEFAULT_METRICS_PERIOD_MS);
  }

  public long getExecutionMetricsPeriodMs() {
    return getDuration("execution.METRICS_PERIOD", SECOND, DEFAULT_METRICS_PERIOD_MS);
  }

  public long getModelMetricsPeriodMs() {
    return getDuration("model.METRICS_PERIOD", SECOND, DEFAULT_METRICS_PERIOD_MS);
  }

  public long getContentMetricsPeriodMs() {
    return getDuration("content.METRICS_PERIOD", SECOND, DEFAULT_METRICS_PERIOD_MS);
  }

  public long getTypeMetricsPeriodMs() {
    return getDuration("types.METRICS_PERIOD", SECOND, DEFAULT_METRICS_PERIOD_MS);
  }

  public long getCacheMetricsPeriodMs() {
    return getDuration("cache.METRICS_PERIOD", SECOND, DEFAULT_METRICS_PERIOD_MS);
  }

  public long getDiskUsageMetricsPeriodMs() {
    return getDuration("disk_usage.METRICS_PERIOD", SECOND, DEFAULT_METRICS_PERIOD_MS);
  }

  public long getEngineGatewaySummaryMetricsPeriodMs() {
    return getDuration("engine_gateway.METRICS_PERIOD", SECOND, DEFAULT_SUMMARY_PERIOD_MS);
  }

  public long getSearchServerMetricsPeriodMs() {
    return getDuration("search_server.METRICS_PERIOD", SECOND, DEFAULT_SEARCH_SERVER_PERIOD_MS);
  }

  public long getWebApiMetricsPeriodsMs() {
    return getDuration("web_apis.METRICS_PERIOD", SECOND, DEFAULT_METRICS_PERIOD_MS);
  }

  public long getWebApiSummaryPeriodMs() {
    return getDuration("web_api.SUMMARY_PERIOD", SECOND, DEFAULT_SUMMARY_PERIOD_MS);
  }

  public long getWebApiDetailsPeriodMs() {
    return getDuration("web_api.DETAILS_PERIOD", SECOND, DEFAULT_DETAILS_PERIOD_MS);
  }

  public long getAdminConsoleMetricsPeriodsMs(){
    return getDuration("admin_conole.METRICS_PERIOD", SECOND, DEFAULT_METRICS_PERIOD_MS);
  }

  public long getActionMetricsPeriodMs() {
    return getDuration("action.METRICS_PERIOD", SECOND, DEFAULT_METRICS_PERIOD_MS);
  }

  public long getTypesOutdatedRefsMs() {
    return getDuration("types_outdated_refs.METRICS_PERIOD", SECOND, DEFAULT_TYPES_OUTDATED_REFS_PERIOD_MS);
  }

  public long getSitesMetricsPeriodMs(){
    return getDuration("sites.METRICS_PERIOD", SECOND, DEFAULT_METRICS_PERIOD_MS);
  }

  public long getUserMetricsPeriodMs(){
    return getDuration("users.METRICS_PERIOD", SECOND, DEFAULT_METRICS_PERIOD_MS);
  }

  public long getQuickAppsMetricsPeriodMs() {
    return getDuration("quick_apps.METRICS_PERIOD", SECOND, DEFAULT_METRICS_PERIOD_MS);
  }
  
  public boolean captureSystemRulesMetrics(){
    // Stays false unless the property is set to true.
    return getBoolean("sail.captureSystemRulesMetrics", false);
  }

  public String clientSideLoggingLevel(){
    // Returns the configured level string, or OFF when the key is absent.
    return getString("client.logging.level", "OFF");
  };

  public long getDataSourceMetricsPeriodMs() {
    return getDuration("datasources.METRICS_PERIOD", SECOND, DEFAULT_METRICS_PERIOD_MS);
  }
}
