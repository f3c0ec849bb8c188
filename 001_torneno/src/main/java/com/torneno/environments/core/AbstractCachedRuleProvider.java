/*
 * Implements CacheRuleProvider with methods that store, remove and print nothing, so a subclass
 * overrides only the calls it needs.
 */
package com.torneno.environments.core;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.environment.CacheRuleProvider;
import com.torneno.core.expr.rule.Rule;

/**
 * Default no-op implementation of CacheRuleProvider
 */
public abstract class AbstractCachedRuleProvider implements CacheRuleProvider {

  @Override
  public void setRule(Rule rule, boolean onlyIfAbsent){}

  @Override
  public void removeRule(Id principal) {}

  @Override
  public boolean supportsRule(Rule rule) {
    // No rule is cached here, so every rule is reported unsupported.
    return false;
  }

  @Override
  public void printPerformance() {}

}
