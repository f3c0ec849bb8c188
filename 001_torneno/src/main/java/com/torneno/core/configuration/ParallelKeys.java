/*
 * Pairs each parallel-evaluation setting with a configuration key string and a function that reads
 * its current value from an ExpressionEnvironment. The first four constants read flags from the
 * evaluator feature toggles reached through the environment's toggles provider. The rest read
 * thresholds and thread limits. Callers pass an environment to getPropertyValue and cast the
 * Object they get back. The key string plays no part in that lookup.
 */
package com.torneno.core.configuration;

import com.torneno.core.expr.portable.environment.ExpressionEnvironment;

import java.util.function.Function;

/**
 * Configuration keys used for SAIL parallel evaluation.
 */
public enum ParallelKeys {
  /**
   * Uses isParallelEvaluationEnabled, whose interface default is false, so the flag is off unless
   * the toggles implementation overrides it.
   */
  PARALLEL_ENABLED("sail.parallelEvaluation.enabled",
      expressionEnvironment -> expressionEnvironment.getEvaluatorFeatureTogglesProvider()
          .getFeatureToggles().isParallelEvaluationEnabled()),
  /**
   * Also defaults to false in EvaluatorFeatureToggles; it is read separately from PARALLEL_ENABLED
   * and does not check it.
   */
  PARALLEL_LOOPING_ENABLED("sail.parallelEvaluation.higherOrder.enabled",
      expressionEnvironment -> expressionEnvironment.getEvaluatorFeatureTogglesProvider()
          .getFeatureToggles().isHigherOrderParallelEnabled()),
  PARALLEL_DYNAMIC_THRESHOLD_ENABLED("sail.parallelEvaluation.dynamicThresholds.enabled",
      expressionEnvironment -> expressionEnvironment.getEvaluatorFeatureTogglesProvider()
          .getFeatureToggles().areDynamicParallelThresholdsEnabled()),
  /**
   * Unlike the other flags, the interface default for isSplitPointConfigMemoizationEnabled is
   * true, so memoization stays on unless an implementation returns false.
   */
  SPLIT_POINT_CONFIG_MEMOIZATION_ENABLED("sail.parallelEvaluation.splitPointConfigMemoization.enabled",
      expressionEnvironment -> expressionEnvironment.getEvaluatorFeatureTogglesProvider().getFeatureToggles().isSplitPointConfigMemoizationEnabled()
  ),
  // the numeric keys are read from the SAIL configuration of the expression environment's settings provider
  PARALLEL_SLOW_THRESHOLD_KEY("internal.parallel.slow.threshold.millis",
      expressionEnvironment -> expressionEnvironment.getSettingsProvider().getSailConfiguration()
          .getSlowEvaluationSplitPointThreshold()),
  PARALLEL_FAST_THRESHOLD_KEY("internal.parallel.fast.threshold.millis",
      expressionEnvironment -> expressionEnvironment.getSettingsProvider().getSailConfiguration()
          .getFastEvaluationSplitPointThreshold()),
  PARALLEL_LOOPING_THRESHOLD_IO_KEY("parallel.looping.threshold.io",
      expressionEnvironment -> expressionEnvironment.getSettingsProvider().getSailConfiguration()
          .getHigherOrderLoopingIOThreshold()),
  PARALLEL_LOOPING_THRESHOLD_SERIAL_KEY("parallel.looping.threshold",
      expressionEnvironment -> expressionEnvironment.getSettingsProvider().getSailConfiguration()
          .getHigherOrderLoopingSerialThreshold()),
  PARALLEL_LOOPING_MAX_THREADS_KEY("parallel.looping.maxThreads",
      expressionEnvironment -> expressionEnvironment.getSettingsProvider().getSailConfiguration()
          .getHigherOrderLoopingMaxThreads()),
  PARALLEL_PER_EVALUATION_MAX_THREADS_KEY("parallel.perEvaluation.maxThreads",
      expressionEnvironment -> expressionEnvironment.getSettingsProvider().getSailConfiguration()
          .getPerEvaluationParallelEvalMaxThreads()),
  PARALLEL_PER_EVALUATION_EXCESSIVE_THREADS_PER_SPLITPOINT_THRESHOLD("parallel.perEvaluation.excessiveThreads.splitpoint.threshold",
      expressionEnvironment -> expressionEnvironment.getSettingsProvider().getSailConfiguration()
          .getPerSplitPointExcessiveThreadThreshold()),
  PARALLEL_PER_EVALUATION_EXCESSIVE_THREADS_TOTAL_THRESHOLD("parallel.perEvaluation.excessiveThreads.total.threshold",
      expressionEnvironment -> expressionEnvironment.getSettingsProvider().getSailConfiguration()
          .getPerEvaluationExcessiveThreadThreshold());

  private String configurationKey;

  /**
   * Each constant keeps only the function, not a value, so every read goes back to the environment
   * passed in at that time.
   */
  private transient Function<ExpressionEnvironment, Object> propertyGetter;

  ParallelKeys(String configurationKey, Function<ExpressionEnvironment, Object> propertyGetter) {
    this.configurationKey = configurationKey;
    this.propertyGetter = propertyGetter;
  }

  /**
   * Returns only the key string; it is not used when reading the value.
   */
  public String getConfigurationKey() {
    return configurationKey;
  }

  /**
   * Nothing is cached here, so the result reflects the environment's providers at the moment of
   * the call.
   */
  public Object getPropertyValue(ExpressionEnvironment expressionEnvironment) {
    return propertyGetter.apply(expressionEnvironment);
  }

}
