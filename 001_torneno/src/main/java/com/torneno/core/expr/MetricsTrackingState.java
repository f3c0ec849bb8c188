package com.torneno.core.expr;

/**
 * Whether the evaluation of one scheduled element records evaluation metrics.
 */
public enum MetricsTrackingState {
  ON,
  OFF
}
