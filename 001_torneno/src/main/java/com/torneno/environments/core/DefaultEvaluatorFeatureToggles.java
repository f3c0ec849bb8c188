/*
 * Answers every toggle with a fixed value. Any named feature looked up through getBoolean is off
 * whatever default the caller gives. Each dedicated switch returns a constant, on for all except
 * production-mode optimizations.
 */
package com.torneno.environments.core;

import com.torneno.core.configuration.EvaluatorFeatureToggles;

public class DefaultEvaluatorFeatureToggles implements EvaluatorFeatureToggles {

  @Override
  public boolean getBoolean(String functionFeature, boolean active) {
    // Default everything to false, ignoring the given default.
    return false;
  }

  @Override
  public boolean areFunctionCallProductMetricsEnabled() {
    return true;
  }

  @Override
  public boolean isDefaultKeyInDictionaryEnabled() {
    return true;
  }

  @Override
  public boolean isDynamicOfflineEnabled() {
    return true;
  }

  @Override
  public boolean isHigherOrderParallelEnabled() {
    return true;
  }

  @Override
  public boolean isParallelEvaluationEnabled() {
    return true;
  }

  @Override
  public boolean areProdModeOptimizationsEnabled() {
    // This is the only dedicated switch answered false, so production-mode optimizations stay off.
    return false;
  }

  @Override
  public boolean isStrictSailSaveValidationEnabled() {
    return true;
  }

}
