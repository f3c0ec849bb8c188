/*
 * Histogram metrics for evaluations, covering elapsed time, memory weight, binding and cache
 * counts, eval path code tables, and parallel and async thread use. Each constant holds bucket
 * bounds and a lower-case name with the _experimental suffix.
 */
package com.torneno.core.expr.monitoring;

import java.util.Arrays;

public enum EvaluationHistogramMetric {

  ELAPSED_SECONDS(0.1, 1, 2, 5, 10, 60),
  /**
   * Constants without arguments use the no-argument constructor and so get buckets 10, 100 and
   * 1000.
   */
  MEMORY_WEIGHT_PERSISTED_BINDINGS_MAX,
  MEMORY_WEIGHT_TOTAL_MAX,
  MEMORY_WEIGHT_TEMPORARY_MAX,
  TOP_BINDING_COUNT,
  LITERAL_OBJECT_REFERENCE_CACHE_HIT_COUNT,
  LITERAL_OBJECT_REFERENCE_CACHE_MISS_COUNT,
  EVAL_PATH_CODE_TABLE_COUNT,
  EVAL_PATH_CODE_TABLE_MAX_KEY_LENGTH,
  PARALLEL_THREADS_PER_SPLITPOINT_MAX(5, 20, 50, 200, 500),
  PARALLEL_THREADS_TOTAL(50, 100, 500, 1000, 5000),
  PARALLEL_THREAD_LATENCY_TOTAL,
  PARALLEL_WAIT_TO_WORK_RATIO(0.25, 0.5, 1, 2, 4),
  PARALLEL_PER_REQUEST_WORK(50, 100, 500, 1000, 5000),
  PARALLEL_PER_REQUEST_WAIT(50, 100, 500, 1000, 5000),
  PARALLEL_AVERAGE_INDIVIDUAL_WORK(10, 50, 100, 500, 1000),
  PARALLEL_AVERAGE_INDIVIDUAL_WAIT(10, 50, 100, 500, 1000),
  ASYNC_THREADS_TOTAL(50, 100, 500, 1000, 5000),
  ASYNC_THREAD_LATENCY_TOTAL,
  ASYNC_REVERT_SYNC_CACHEEXCEPTION_COUNT;

  private static final boolean USE_EXPERIMENTAL_POSTFIX = true;
  private final double[] buckets;
  private final String metricName;

  /**
   * Delegates so that the default buckets are written in one place.
   */
  EvaluationHistogramMetric() {
    this(10, 100, 1_000);
  }

  EvaluationHistogramMetric(double... buckets) {
    this.buckets = buckets;
    this.metricName = name().toLowerCase() + (USE_EXPERIMENTAL_POSTFIX ? "_experimental" : "");
  }

  /**
   * Returns a copy, keeping the bucket array shared by the constant unchanged.
   */
  public double[] getBuckets() {
    return Arrays.copyOf(buckets, buckets.length);
  }

  public String metricName() {
    return metricName;
  }
}
