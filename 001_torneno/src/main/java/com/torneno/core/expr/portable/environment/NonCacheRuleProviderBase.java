/*
 * Gives a NonCacheRuleProvider that supplies nothing: each lookup returns null,
 * getMissingPrecedentRules returns an empty list, and printPerformance does nothing. A subclass
 * overrides only the lookups it actually serves. getRules keeps the interface default, a new empty
 * set.
 */
package com.torneno.core.expr.portable.environment;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.rule.Rule;

import java.util.Collection;
import java.util.Collections;

public abstract class NonCacheRuleProviderBase implements NonCacheRuleProvider {

  @Override
  public Rule getRuleById(Id id) {
    return null;
  }

  @Override
  public Rule getRuleByContentId(Long id) {
    return null;
  }

  @Override
  public Rule getRuleByUuid(String uuid) {
    return null;
  }

  @Override
  public Collection<Rule> getMissingPrecedentRules(Collection<Long> ruleIds, Collection<Long> cachedRules){
    return Collections.emptyList();
  }

  @Override
  public Id getRuleId(String uuid) {
    return null;
  }

  @Override
  public void printPerformance() {}

}
