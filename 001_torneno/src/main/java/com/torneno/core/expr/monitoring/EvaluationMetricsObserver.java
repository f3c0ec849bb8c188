/*
 * Receiver for evaluation histograms and counters, with methods that default to no-ops returning
 * this. Histograms are tagged with either an EvaluationType or a reference key, and counters go up
 * by one or by a given count.
 */
package com.torneno.core.expr.monitoring;

import com.torneno.core.evaluationstatus.EvaluationType;

public interface EvaluationMetricsObserver {

  default EvaluationMetricsObserver observe(EvaluationHistogramMetric metric, double value, EvaluationType evaluationType) {
    return this;
  }

  default EvaluationMetricsObserver observe(EvaluationHistogramMetric metric, double value, String referenceKey) {
    return this;
  }

  default EvaluationMetricsObserver increment(EvaluationCounterMetric metric) {
    return this;
  }

  default EvaluationMetricsObserver increment(EvaluationCounterMetric metric, int count) {
    return this;
  }
}
