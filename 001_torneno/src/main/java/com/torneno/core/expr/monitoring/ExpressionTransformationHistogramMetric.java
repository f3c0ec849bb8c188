/*
 * Histogram metrics for expression transformations, covering elapsed times, stored and display
 * lengths and storage growth. Each holds bucket bounds and a lower-case name with the
 * _experimental suffix.
 */
package com.torneno.core.expr.monitoring;

import java.util.Arrays;
import java.util.Locale;

public enum ExpressionTransformationHistogramMetric {

  TO_STORED_ELAPSED_SECONDS(0.01, 0.1, 1),
  TO_STORED_LEX_ELAPSED_SECONDS(0.01, 0.1, 1),
  TO_DISPLAY_ELAPSED_SECONDS(0.01, 0.1, 1),
  STORED_LENGTH(256, 2048, 8192),
  DISPLAY_LENGTH(256, 2048, 8192),
  TO_STORAGE_GROWTH_PERCENTAGE(10, 25, 50);

  private static final boolean USE_EXPERIMENTAL_POSTFIX = true;

  private final double[] buckets;
  private final String metricName;

  ExpressionTransformationHistogramMetric(double... buckets) {
    this.buckets = buckets;
    // Locale.US keeps the lower-casing the same under any default locale; e.g. STORED_LENGTH gives
    // "stored_length_experimental".
    this.metricName = name().toLowerCase(Locale.US) + (USE_EXPERIMENTAL_POSTFIX ? "_experimental" : "");
  }

  public double[] getBuckets() {
    return Arrays.copyOf(buckets, buckets.length);
  }

  public String metricName() {
    return metricName;
  }
}
