/*
 * Defines one timing metric per kind of literal object reference, for both creation and hydration.
 * Each constant carries histogram bucket bounds in seconds and a lower-case metric name fixed when
 * the constant is built.
 */
package com.torneno.core.expr.monitoring;

import java.util.Arrays;

public enum LiteralObjectReferenceMetric {
  
  /**
   * Creation timings use the finer bounds 0.01, 0.1 and 0.5. Hydration timings use 0.1, 0.5 and
   * 1.0.
   */
  LITERAL_RECORD_TYPE_CREATION_TIME(0.01, 0.1, 0.5),
  LITERAL_RECORD_ACTION_CREATION_TIME(0.01, 0.1, 0.5),
  LITERAL_USER_FILTER_CREATION_TIME(0.01, 0.1, 0.5),
  LITERAL_RECORD_FIELD_CREATION_TIME(0.01, 0.1, 0.5),
  LITERAL_RECORD_FIELD_SNIPPET_CREATION_TIME(0.01, 0.1, 0.5),
  LITERAL_RECORD_TYPE_HYDRATION_TIME(0.1, 0.5, 1.0),
  LITERAL_RECORD_TYPE_FACET_HYDRATION_TIME(0.1, 0.5, 1.0),
  LITERAL_RECORD_ACTION_HYDRATION_TIME(0.1, 0.5, 1.0),
  LITERAL_USER_FILTER_HYDRATION_TIME(0.1, 0.5, 1.0),
  LITERAL_RECORD_FIELD_HYDRATION_TIME(0.1, 0.5, 1.0),
  LITERAL_RELATED_RECORD_FIELD_1_HOP_HYDRATION_TIME(0.1, 0.5, 1.0),
  LITERAL_RELATED_RECORD_FIELD_2_HOP_HYDRATION_TIME(0.1, 0.5, 1.0),
  LITERAL_RELATED_RECORD_FIELD_3PLUS_HOP_HYDRATION_TIME(0.1, 0.5, 1.0),
  LITERAL_RECORD_RELATIONSHIP_CREATION_TIME(0.01, 0.1, 0.5),
  LITERAL_PORTAL_CREATION_TIME(0.01, 0.1, 0.5),
  LITERAL_PORTAL_PAGE_CREATION_TIME(0.01, 0.1, 0.5),
  LITERAL_PORTAL_HYDRATION_TIME(0.1, 0.5, 1.0),
  LITERAL_PORTAL_PAGE_HYDRATION_TIME(0.1, 0.5, 1.0),
  LITERAL_SITE_CREATION_TIME(0.01, 0.1, 0.5),
  LITERAL_SITE_PAGE_CREATION_TIME(0.01, 0.1, 0.5),
  LITERAL_SITE_HYDRATION_TIME(0.1, 0.5, 1.0),
  LITERAL_SITE_PAGE_HYDRATION_TIME(0.1, 0.5, 1.0),
  
  ; 
  
  /**
   * The flag is a compile-time constant true, so every metric name gets the suffix.
   */
  private static final boolean USE_EXPERIMENTAL_POSTFIX = true;
  
  private final double[] buckets;
  private final String metricName;

  LiteralObjectReferenceMetric(double... buckets) {
    this.buckets = buckets;
    // For example, LITERAL_SITE_HYDRATION_TIME becomes "literal_site_hydration_time_experimental".
    this.metricName = this.name().toLowerCase() + (USE_EXPERIMENTAL_POSTFIX ? "_experimental" : "");
  }
  
  public double[] getBuckets() {
    // Returns a copy because each constant is a single shared instance, so a caller editing the
    // array cannot change the buckets others see.
    return Arrays.copyOf(buckets, buckets.length);
  }
  
  public String metricName() {
    return metricName;
  }

  
}
