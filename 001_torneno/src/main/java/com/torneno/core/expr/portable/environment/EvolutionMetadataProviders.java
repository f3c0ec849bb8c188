/*
 * Keeps the function and the rule evolution metadata providers together, so an environment can
 * hand out both through one getter. The references are set once in the constructor and never
 * changed, and each getter returns its own field.
 */
package com.torneno.core.expr.portable.environment;

import com.torneno.core.expr.evolution.FunctionEvolutionMetadataProvider;
import com.torneno.core.expr.evolution.RuleEvolutionMetadataProvider;

/**
 * The evolution metadata of functions and of rules, held together for the environment.
 */
public class EvolutionMetadataProviders {
  /**
   * Neither argument is checked for null, so a null passed in comes back from its getter.
   */
  private final FunctionEvolutionMetadataProvider functionEvolutionMetadataProvider;
  private final RuleEvolutionMetadataProvider ruleEvolutionMetadataProvider;

  public EvolutionMetadataProviders(FunctionEvolutionMetadataProvider functionEvolutionMetadataProvider,
      RuleEvolutionMetadataProvider ruleEvolutionMetadataProvider) {
    this.functionEvolutionMetadataProvider = functionEvolutionMetadataProvider;
    this.ruleEvolutionMetadataProvider = ruleEvolutionMetadataProvider;
  }

  public FunctionEvolutionMetadataProvider getFunctionEvolutionMetadataProvider() {
    return functionEvolutionMetadataProvider;
  }

  public RuleEvolutionMetadataProvider getRuleEvolutionMetadataProvider() {
    return ruleEvolutionMetadataProvider;
  }
}
