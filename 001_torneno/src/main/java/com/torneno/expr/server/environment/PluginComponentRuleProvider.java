/*
 * Caches plugin component rules in a map keyed by lowercased UUID and accepts only rules that
 * PluginComponentRule.isPluginComponentRule recognizes. Lookups by UUID lowercase their argument.
 * Lookups and removal by Id go through Id.foldedUuidForSystemRule first, so the folded key has to
 * match the stored key.
 */
package com.torneno.expr.server.environment;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.environment.CacheRuleProvider;
import com.torneno.core.expr.rule.PluginComponentRule;
import com.torneno.core.expr.rule.Rule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class PluginComponentRuleProvider implements CacheRuleProvider {

  private HashMap<String, PluginComponentRule> pluginComponents = new HashMap<>();

  @Override
  public void setRule(Rule rule, boolean onlyIfAbsent) {
    // Other rule kinds are ignored; a matching rule replaces any earlier entry whatever
    // onlyIfAbsent says.
    if (PluginComponentRule.isPluginComponentRule(rule)) {
      pluginComponents.put(rule.getUuid().toLowerCase(), (PluginComponentRule) rule);
    }
  }

  @Override
  public void removeRule(Id id) {
    pluginComponents.remove(Id.foldedUuidForSystemRule(id));
  }

  @Override
  public Set<PluginComponentRule> getPluginComponentRules() {
    // Returns a fresh set, so callers can change it without touching the cache.
    return new HashSet<>(pluginComponents.values());
  }

  public void clearPluginComponentRules() {
    pluginComponents.clear();
  }
  
  
  @Override
  public boolean isCachedNonConstant(String name, String uuid) {
    if (uuid != null && pluginComponents.containsKey(uuid.toLowerCase())) {
      return true;
    }
    if (name != null) {
      return isCachedNonConstantByName(name);
    }
    return false;
  }

  private boolean isCachedNonConstantByName(String name) {
    return pluginComponents.containsKey(Id.foldedUuidForSystemRule(new Id(name)));
  }

  @Override
  public Rule getRuleById(Id id) {
    return getRuleByUuid(Id.foldedUuidForSystemRule(id));
  }

  @Override
  public Rule getRuleByContentId(Long id) {
    // Content ids are not tracked, so this always returns null.
    return null;
  }

  @Override
  public Rule getRuleByUuid(String uuid) {
    if (uuid == null) {
      return null;
    }
    return pluginComponents.get(uuid.toLowerCase());
  }

  @Override
  public Id getRuleId(String uuid) {
    Rule rule = getRuleByUuid(uuid);
    if (rule != null) {
      return rule.getId();
    }
    return null;
  }

  @Override
  public boolean supportsRule(Rule rule) {
    return PluginComponentRule.isPluginComponentRule(rule);
  }

  @Override
  public void printPerformance() { }
}
