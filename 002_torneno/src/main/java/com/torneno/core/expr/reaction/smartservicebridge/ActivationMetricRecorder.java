/*
 * Runs a smart-service call and records its elapsed time in milliseconds to the expression
 * aggregated-data collector. The entry is tagged as a smart-service expression under the given
 * display name.
 */
package com.torneno.core.expr.reaction.smartservicebridge;

import com.torneno.common.monitoring.AggregatedDataCollectorProvider;
import com.torneno.common.monitoring.AggregatedDataCollectorType;
import com.torneno.common.monitoring.ExpressionAggregatedDataCollector;
import com.torneno.common.monitoring.ExpressionLoggingData;
import com.torneno.common.monitoring.Stopwatch;
import com.torneno.core.expr.portable.Value;

final class ActivationMetricRecorder {
  private ActivationMetricRecorder() {}

  public static Value executeAndTime(final String displayName, final Callable<Value> callable) {
    final Stopwatch stopwatch = new Stopwatch();
    try {
      return callable.call();
    } finally {
      final ExpressionAggregatedDataCollector aggregatedDataCollector = (ExpressionAggregatedDataCollector) AggregatedDataCollectorProvider
          .getAggregatedDataCollector(AggregatedDataCollectorType.EXPRESSION);
      aggregatedDataCollector.recordData(
          new ExpressionLoggingData(displayName, ExpressionAggregatedDataCollector.ExpressionType.SMART_SERVICE,
              stopwatch.stopGetTimeMs()));
    }
  }

  /**
   * Unlike java.util.concurrent.Callable, call() declares no checked exceptions, so lambdas passed
   * here must handle their own.
   */
  @FunctionalInterface
  interface Callable<V> {
    V call();
  }
}
