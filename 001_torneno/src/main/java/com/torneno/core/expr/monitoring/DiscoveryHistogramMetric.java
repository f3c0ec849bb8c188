/*
 * Histogram metrics for discovery, each with bucket bounds, an optional label name and a
 * lower-case metric name with the _experimental suffix. The nested DiscoveryTarget and Method
 * enums supply lower-case values such as "tree" or "tree_visitor".
 */
package com.torneno.core.expr.monitoring;

import java.util.Arrays;
import java.util.Optional;

public enum DiscoveryHistogramMetric {

  /**
   * The first argument is the label name, wrapped as Optional.of by the two-argument constructor.
   */
  DISCOVER_MILLISECONDS("target", new double[]{1, 5, 10, 50, 100}),
  DISCOVER_DATA_DEPENDENCIES_MILLISECONDS("method", new double[]{1, 5, 10, 50, 100}),
  /**
   * With no label given, getLabel returns Optional.empty.
   */
  RECORD_FIELD_BINDING_MILLISECONDS(new double[]{0.1, 0.5, 1, 2.5, 5, 10, 50, 100});

  private static final boolean USE_EXPERIMENTAL_POSTFIX = true;
  private final double[] buckets;
  private final Optional<String> label;
  private final String metricName;

  DiscoveryHistogramMetric(double... buckets) {
    this.buckets = buckets;
    this.label = Optional.empty();
    this.metricName = name().toLowerCase() + (USE_EXPERIMENTAL_POSTFIX ? "_experimental" : "");
  }

  DiscoveryHistogramMetric(String label, double... buckets) {
    this.buckets = buckets;
    this.label = Optional.of(label);
    this.metricName = name().toLowerCase() + (USE_EXPERIMENTAL_POSTFIX ? "_experimental" : "");
  }

  /**
   * Hands out a copy so the bucket array held by the constant cannot be changed from outside.
   */
  public double[] getBuckets() {
    return Arrays.copyOf(buckets, buckets.length);
  }

  public Optional<String> getLabel() {
    return label;
  }

  public String metricName() {
    return metricName;
  }

  public enum DiscoveryTarget {
    TREE,
    STRING,
    EXPRESSION;
    /**
     * Enum instance field initializers can call name(), so each constant computes its lower-case
     * form once.
     */
    private final String metricName = name().toLowerCase();
    public String metricName() {
      return metricName;
    }
  }

  public enum Method {
    DISCOVERY,
    TREE_VISITOR;

    private final String metricName = name().toLowerCase();
    public String metricName() {
      return metricName;
    }
  }
}
