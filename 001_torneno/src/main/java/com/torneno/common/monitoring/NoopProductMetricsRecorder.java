/*
 * Implements the metrics recorder by discarding every key, count and metric it is given and always
 * reporting tracing as disabled.
 */
package com.torneno.common.monitoring;

public class NoopProductMetricsRecorder implements ProductMetricsRecorder {
  @Override
  public void recordProductMetric(String key) {

  }

  @Override
  public void recordProductMetricsDataWithCount(String key, long count) {

  }

  @Override
  public void recordProductMetricsDataWithMetric(String key, long metric) {

  }

  @Override
  public boolean isTraceEnabled() {
    return false;
  }
}
