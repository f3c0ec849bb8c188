/*
 * Answers each AsyncVariableConfiguration query by asking the FeatureToggleClient whether one
 * fixed toggle name is enabled, on every call, without caching a result.
 */
package com.torneno.core.expr.tree;

import com.torneno.features.FeatureToggleClient;

/** Default implementation of the AsyncVariableConfiguration interface. */
public class AsyncVariableConfigurationImpl implements AsyncVariableConfiguration {
  private final FeatureToggleClient featureToggleClient;

  public AsyncVariableConfigurationImpl(FeatureToggleClient featureToggleClient) {
    this.featureToggleClient = featureToggleClient;
  }

  @Override
  public boolean isSailAsyncVariableFunctionEnabled() {
    return featureToggleClient.isFeatureEnabled("ae.sail-async-variable-function.enabled");
  }

  @Override
  public boolean isSailAsyncVariableFunctionForceSyncBehaviorInternalEnabled() {
    // AsyncVariable reads this internal toggle for paths inside a system rule and the designer
    // toggle below for all other paths.
    return featureToggleClient.isFeatureEnabled("ae.sail-async-variable-function.force-sync-behavior-internal.enabled");
  }

  @Override
  public boolean isSailAsyncVariableFunctionForceSyncBehaviorDesignerEnabled() {
    return featureToggleClient.isFeatureEnabled("ae.sail-async-variable-function.force-sync-behavior-designer.enabled");
  }

  @Override
  public boolean isSailAsyncVariableFunctionInternallyEnabled() {
    return featureToggleClient.isFeatureEnabled("ae.sail-async-variable-function-internal.enabled");
  }
}
