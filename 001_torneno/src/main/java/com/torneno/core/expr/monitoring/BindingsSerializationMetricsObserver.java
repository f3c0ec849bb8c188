/*
 * Receiver for binding serialization measurements in which every method defaults to doing nothing
 * and returning this, so implementations override only what they record and calls can be chained.
 */
package com.torneno.core.expr.monitoring;

import com.torneno.core.expr.bind.serialization.ValueSerializer;

public interface BindingsSerializationMetricsObserver {

  default BindingsSerializationMetricsObserver observe(BindingSerializationMetric metric, double value) {
    return this;
  }

  default BindingsSerializationMetricsObserver observe(ValueSerializer.SerializationStatistics deDupingBindingStats,
      int compressedSize, boolean isStateful) {
    return this;
  }

  default BindingsSerializationMetricsObserver observeLargeContextFailover() {
    return this;
  }
}
