/*
 * Receiver for transformation metrics, taking a value or elapsed milliseconds, whose methods
 * default to no-ops returning this.
 */
package com.torneno.core.expr.monitoring;

public interface ExpressionTransformationMetricsObserver {

  default ExpressionTransformationMetricsObserver observe(ExpressionTransformationHistogramMetric metric, double value) {
    return this;
  }
  default ExpressionTransformationMetricsObserver observeElapsedMillis(ExpressionTransformationHistogramMetric metric, long elapsedMillis) {
    return this;
  }
}
