/*
 * Takes one elapsed time in seconds per metric. The default discards it.
 */
package com.torneno.core.expr.monitoring;

public interface LiteralObjectReferenceMetricsObserver {
  
  default LiteralObjectReferenceMetricsObserver observe(LiteralObjectReferenceMetric metric, double seconds) {
    return this;
  }
}
