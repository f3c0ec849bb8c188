/*
 * Each constant holds the bucket bounds of a histogram and a metric name built from the constant
 * name in lower case. The _experimental suffix is added unless the boolean constructor receives
 * false.
 */
package com.torneno.core.expr.monitoring;

import java.util.Arrays;

/**
 * Enum defining metrics related to binding serialization and deserialization.
 */
public enum BindingSerializationMetric {
  ELAPSED_TIME_STATEFUL_SERIALIZATION(0.01, 0.1, 0.5),
  ELAPSED_TIME_STATELESS_SERIALIZATION(0.01, 0.1, 0.5),
  ELAPSED_TIME_STATEFUL_DESERIALIZATION(0.01, 0.1, 0.5),
  ELAPSED_TIME_STATELESS_DESERIALIZATION(0.01, 0.1, 0.5),
  ELAPSED_TIME_LEGACY_STATELESS_DESERIALIZATION(0.01, 0.1, 0.5),
  /**
   * Bounds grow by a factor of 32 each step: 2048, 65536, 2097152 and 67108864.
   */
  ENCRYPTED_BINDING_SIZE_STATELESS(2 * 1024, 64 * 1024, 2 * 1024 * 1024, 64 * 1024 * 1024),
  SERIALIZED_COMPRESSED_BINDING_SIZE_STATEFUL(2 * 1024, 64 * 1024, 2 * 1024 * 1024, 64 * 1024 * 1024),
  SERIALIZED_COMPRESSED_BINDING_SIZE_STATELESS(2 * 1024, 64 * 1024, 2 * 1024 * 1024, 64 * 1024 * 1024),
  SERIALIZED_BINDING_SIZE_STATEFUL(2 * 1024, 64 * 1024, 2 * 1024 * 1024, 64 * 1024 * 1024),
  SERIALIZED_BINDING_SIZE_STATELESS(2 * 1024, 64 * 1024, 2 * 1024 * 1024, 64 * 1024 * 1024),
  BINDING_COUNT_STATEFUL(16, 128, 1024, 8 * 1024, 64 * 1024),
  BINDING_COUNT_STATELESS(16, 128, 1024, 8 * 1024, 64 * 1024),
  BYTES_SAVED_BY_DEDUPING(64, 2 * 1024, 64  * 1024, 2 * 1024 * 1024),
  /**
   * Ratio buckets start at 1, so a value of 1 means no reduction and higher buckets mean more
   * reduction.
   */
  DEDUP_RATIO(1, 1.1, 1.3, 2),
  COMPRESSION_RATIO(1, 1.1, 1.3, 2),
  /**
   * The leading false selects the boolean constructor, so this name is
   * "serialized_binding_bytes_over_limit" without the suffix.
   */
  SERIALIZED_BINDING_BYTES_OVER_LIMIT(false, 1 * 1024, 8 * 1024, 64 * 1024, 512 * 1024, 4 * 1024 * 1024, 32 * 1024 * 1024);

  private static final boolean USE_EXPERIMENTAL_POSTFIX = true;
  private final double[] buckets;
  private final String metricName;

  /**
   * Constants that list only bounds come here and get the suffix, because USE_EXPERIMENTAL_POSTFIX
   * is true.
   */
  BindingSerializationMetric(double... buckets) {
    this(USE_EXPERIMENTAL_POSTFIX, buckets);
  }

  BindingSerializationMetric(boolean useExperimentalPostfix, double... buckets) {
    this.buckets = buckets;
    // e.g. DEDUP_RATIO gives "dedup_ratio_experimental".
    this.metricName = name().toLowerCase() + (useExperimentalPostfix ? "_experimental" : "");
  }

  /**
   * Hands out a copy so that callers cannot change the bucket array that every user of the
   * constant shares.
   */
  public double[] getBuckets() {
    return Arrays.copyOf(buckets, buckets.length);
  }

  public String metricName() {
    return metricName;
  }
}
