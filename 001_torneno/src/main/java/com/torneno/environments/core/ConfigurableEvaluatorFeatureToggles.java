/*
 * Answers evaluator feature toggles from a fixed map of keys to booleans. Each named toggle reads
 * one key through getBoolean with a default of false, so a key absent from the map turns its
 * feature off. For example, a map holding only ruleRenaming.enabled set to true makes
 * isRuleRenamingEnabled true and every other named toggle false.
 */
package com.torneno.environments.core;

import com.torneno.core.configuration.EvaluatorFeatureToggles;
import com.torneno.core.configuration.ParallelKeys;

import java.util.Collections;
import java.util.Map;

public class ConfigurableEvaluatorFeatureToggles implements EvaluatorFeatureToggles {

  private Map<String, Boolean> featureToggles;

  public ConfigurableEvaluatorFeatureToggles(Map<String, Boolean> featureToggles) {
    // The unmodifiable wrapper is a view: callers cannot change toggles through this object, but
    // later changes to the passed map still show through, and a null map fails here.
    this.featureToggles = Collections.unmodifiableMap(featureToggles);
  }

  public Map<String, Boolean> getFeatureToggles() {
    return featureToggles;
  }

  @Override
  public boolean getBoolean(String key, boolean defaultVal) {
    // getOrDefault returns defaultVal only when the key is absent; a key stored as false stays
    // false even if the default is true.
    return featureToggles.getOrDefault(key, defaultVal);
  }

  /**
   * Supplies the default of false for each named toggle below.
   */
  public boolean getBoolean(String key) {
    return getBoolean(key, false);
  }

  @Override
  public boolean acceptInvalidDomainForRuleProjection() {
    return getBoolean("acceptInvalidDomainForRuleProjection");
  }

  /**
   * Parallel toggles take their keys from ParallelKeys; the other toggles use literal key strings.
   */
  @Override
  public boolean areDynamicParallelThresholdsEnabled() {
    return getBoolean(ParallelKeys.PARALLEL_DYNAMIC_THRESHOLD_ENABLED.getConfigurationKey());
  }

  @Override
  public boolean isSplitPointConfigMemoizationEnabled() {
    return getBoolean(ParallelKeys.SPLIT_POINT_CONFIG_MEMOIZATION_ENABLED.getConfigurationKey());
  }

  @Override
  public boolean areFunctionCallProductMetricsEnabled() {
    return getBoolean("functionCallProductMetrics.enabled");
  }

  @Override
  public boolean collectInternalMemoryLogs() {
    return getBoolean("internal.memoryLogs");
  }

  @Override
  public boolean enableAppianEngineeringFeatures() {
    return getBoolean("appian-engineering");
  }

  @Override
  public boolean enableInternalTestingApplication() {
    return getBoolean("dx.internalTestingApplication");
  }

  @Override
  public boolean forceErrorOnUnexpectedLoggingState() {
    return getBoolean("forceErrorOnUnexpectedLoggingState");
  }

  @Override
  public boolean isDefaultKeyInDictionaryEnabled() {
    return getBoolean("defaultKeyInDictionary.enabled");
  }

  @Override
  public boolean isDynamicOfflineEnabled() {
    return getBoolean("sail.dynamicOffline.enabled");
  }

  @Override
  public boolean isExternalizeValuesInToJsonEnabled() {
    return getBoolean("sail.externalizeValuesInToJsonEnabled");
  }

  @Override
  public boolean isHigherOrderParallelEnabled() {
    return getBoolean(ParallelKeys.PARALLEL_LOOPING_ENABLED.getConfigurationKey());
  }

  @Override
  public boolean isParallelEvaluationEnabled() {
    return getBoolean(ParallelKeys.PARALLEL_ENABLED.getConfigurationKey());
  }

  @Override
  public boolean areProdModeOptimizationsEnabled() {
    return getBoolean("environment.prodMode.enabled");
  }

  @Override
  public boolean isEsidSanityCheckingEnabled() {
    return getBoolean("sail.esidSanityChecking.enabled");
  }

  @Override
  public boolean isStrictSailSaveValidationEnabled() {
    return getBoolean("strict.sail.save.validation");
  }

  @Override
  public boolean shouldExpressionsAbortOnHighMemory() {
    return getBoolean("abortExpressionsOnHighMemory");
  }

  /**
   * This toggle is read on its own key; nothing here requires the general
   * abortExpressionsOnHighMemory toggle to be on as well.
   */
  @Override
  public boolean shouldExpressionsAbortForProcessNodes() {
    return getBoolean("abortExpressionsOnHighMemory.processNodes.enabled");
  }

  @Override
  public boolean shouldExpressionsAbortForOther() {
    return getBoolean("abortExpressionsOnHighMemory.other.enabled");
  }

  @Override
  public boolean isRuleRenamingEnabled() {
    return getBoolean("ruleRenaming.enabled");
  }

  @Override
  public boolean isEPExRuntimeEnabled() {
    return getBoolean("ae.engines.isEPExRuntimeEnabled");
  }

}
