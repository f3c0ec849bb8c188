/*
 * Contract for recording product metrics as bare keys, counts or metric values, with a trace flag.
 */
package com.torneno.common.monitoring;

public interface ProductMetricsRecorder {
  void recordProductMetric(String key);
  void recordProductMetricsDataWithCount(String key, long count);
  void recordProductMetricsDataWithMetric(String key, long metric);
  boolean isTraceEnabled();
}
