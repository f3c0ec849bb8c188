/*
 * Receiver for discovery metrics: plain histogram observations, discover timings by target or by
 * method, and counters for grid field discovery totals, its fallback causes and try-catch cases.
 * Every method defaults to a no-op returning this, so an implementation overrides only what it
 * records and callers can chain calls.
 */
package com.torneno.core.expr.monitoring;

public interface DiscoveryMetricsObserver {

  default DiscoveryMetricsObserver observe(DiscoveryHistogramMetric metric, double value) {
    return this;
  }

  /**
   * Takes a DiscoveryTarget, whose metricName gives a lower-case value such as "string".
   */
  default DiscoveryMetricsObserver observeDiscover(DiscoveryHistogramMetric.DiscoveryTarget discoveryTarget,
      double value) {
    return this;
  }

  default DiscoveryMetricsObserver observeDiscoverDataDependencies(DiscoveryHistogramMetric.Method method,
      double value) {
    return this;
  }

  default DiscoveryMetricsObserver incrementGridFieldDiscoveryTotalCounter() {
    return this;
  }

  default DiscoveryMetricsObserver incrementGridFieldDiscoveryFallbackCounter() {
    return this;
  }

  default DiscoveryMetricsObserver incrementGridFieldDiscoveryRecursiveRuleFallbackCounter() {
    return this;
  }

  default DiscoveryMetricsObserver incrementGridFieldDiscoveryLoopingFunctionFallbackCounter() {
    return this;
  }

  default DiscoveryMetricsObserver incrementGridFieldDiscoveryDeferredRuleInputFallbackCounter() {
    return this;
  }

  default DiscoveryMetricsObserver incrementGridFieldDiscoveryReturningRuleRefFallbackCounter() {
    return this;
  }

  default DiscoveryMetricsObserver incrementGridFieldDiscoveryTryCatchCounter() {
    return this;
  }
}
