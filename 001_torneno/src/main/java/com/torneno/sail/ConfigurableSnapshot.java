package com.torneno.sail;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;

import java.util.function.Function;

/**
 * Extends the capabilities of a Metric Snapshot interface to allow for mapping the key of a Metric
 */
public interface ConfigurableSnapshot extends ReevaluationMetrics.Snapshot {

  /**
   * Allows a function to be provided that transforms a Metric into a String which can be used as the key
   * @param keyTransformation - A Function that transforms metrics into String keys
   * @return a Value representing the metric tree
   */
  Value<ImmutableDictionary> toValueWithKeyTransformation(Function<Metric, String> keyTransformation);

  /**
   * Same as {@link #toValueWithKeyTransformation(Function)}, but without durations.
   * @return metrics in an expression friendly format
   */
  Value<ImmutableDictionary> toValueWithKeyTransformationIgnoreDuration(Function<Metric, String> keyTransformation);
}
