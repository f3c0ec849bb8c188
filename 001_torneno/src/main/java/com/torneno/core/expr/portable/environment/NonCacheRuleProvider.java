package com.torneno.core.expr.portable.environment;

import com.torneno.core.expr.rule.Rule;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Supplies rules that are not taken from the rule cache, on top of the plain lookups in
 * RuleProvider.
 */
public interface NonCacheRuleProvider extends RuleProvider {
  
  /**
   * Takes the rules the live expression depends on
   * minus the rules already in the cache
   * and returns those rules that the NonCacheRuleProvider provides
   * @param missing rules from the live expression
   * @param cached rules already in the cache
   * @return Returns a collection of the rules which are in missing but not in cached
   */
  Collection<Rule> getMissingPrecedentRules(
    Collection<Long> missing,
    Collection<Long> cached);
  
  /**
   * All of the rules that have active changes during this evaluation.
   * @return all of the rule uuids for rules in the change set
   */
  default Set<String> getRules() {
    // Returns a new mutable empty set on each call, so a caller that adds to it changes nothing
    // shared.
    return new HashSet<>();
  }
}
