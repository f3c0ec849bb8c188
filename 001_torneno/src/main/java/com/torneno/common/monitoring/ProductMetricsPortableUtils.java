/*
 * Static helpers that send product metrics to the recorder supplied by the current evaluation
 * environment, fetched anew on each call.
 */
package com.torneno.common.monitoring;

import com.torneno.core.expr.portable.environment.EvaluationEnvironment;

public final class ProductMetricsPortableUtils {

  private ProductMetricsPortableUtils() {
  }

  public static void recordData(String key) {
    // A key with no value is recorded as a count of one.
    recordDataWithCount(key, 1);
  }

  /**
   * Unlike recordDataWithCount, this routes the number to the recorder's metric method rather than
   * its count method.
   */
  public static void recordData(String key, long metric) {
    ProductMetricsRecorder productMetricsRecorder = EvaluationEnvironment.getProductMetricsRecorder();
    productMetricsRecorder.recordProductMetricsDataWithMetric(key, metric);
  }

  public static void recordDataWithCount(String key, long count) {
    ProductMetricsRecorder productMetricsRecorder = EvaluationEnvironment.getProductMetricsRecorder();
    productMetricsRecorder.recordProductMetricsDataWithCount(key, count);
  }

  public static void recordProductMetricIfTrue(boolean condition, String productMetric) {
    if (condition) {
      ProductMetricsPortableUtils.recordData(productMetric);
    }
  }
}
