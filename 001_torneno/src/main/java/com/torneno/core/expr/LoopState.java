/*
 * Immutable, serializable record of the looping function or rule being evaluated: its reevaluation
 * metric kind, its name, and whether custom identifiers are in use.
 */
package com.torneno.core.expr;

import com.torneno.core.monitoring.ReevaluationMetrics;

import java.io.Serializable;
import java.util.Objects;

final class LoopState implements Serializable {

  private static final long serialVersionUID = 1L;

  private final ReevaluationMetrics.Kind metricKind;
  private final String metricName;
  private final boolean hasCustomIdentifiers;

  /**
   * @param metricKind
   *          {@link ReevaluationMetrics.Kind}
   * @param metricName
   *          identifying name of function or rule
   * @param hasCustomIdentifiers
   *          wether or not we have custom identifiers
   */
  public LoopState(ReevaluationMetrics.Kind metricKind, String metricName, boolean hasCustomIdentifiers) {
    this.metricKind = metricKind;
    this.metricName = metricName;
    this.hasCustomIdentifiers = hasCustomIdentifiers;
  }

  public ReevaluationMetrics.Kind getMetricKind() {
    return metricKind;
  }

  public String getMetricName() {
    return metricName;
  }

  public boolean hasCustomIdentifiers() {
    return hasCustomIdentifiers;
  }

  public boolean insideLoopingFunction(ReevaluationMetrics.Kind kind, String name) {
    // Calls equals on the stored kind, so it must be non-null here. Names are compared
    // null-safely, so two null names match.
    return this.metricKind.equals(kind) && Objects.equals(this.metricName, name);
  }
}
