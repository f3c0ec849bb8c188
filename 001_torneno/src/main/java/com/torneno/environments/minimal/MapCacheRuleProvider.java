/*
 * Caches rules in memory under three keys: the lower-cased name (for non-system rules), the
 * lower-cased uuid and the content id, plus a side map of ids by lower-cased uuid. setRule files a
 * rule under every key it has. Lookups, removal and marking choose maps by the provenance of the
 * id's domain: system-only ids use the uuid, design-only ids use the key as a name, and mixed ids
 * use both. A NOT_A_RULE marker can be stored in place of a rule, and getRuleId and
 * isCachedNonConstant both treat it as distinct from a real rule.
 */
package com.torneno.environments.minimal;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvaluableProvenance;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.environment.CacheRuleProvider;
import com.torneno.core.expr.rule.PluginComponentRule;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A {@link CacheRuleProvider} that simply uses a {@link Map} to cache {@link Rule}s.
 */
public class MapCacheRuleProvider implements CacheRuleProvider {

  /**
   * Keys are lower-cased names. setRule never puts system rules here, but markAsNotARule and
   * definingRule can put the marker here.
   */
  private final Map<String, Rule> nonSystemRulesByFoldedName = new HashMap<String, Rule>();
  private final Map<String, Rule> rulesByFoldedUuid = new HashMap<String, Rule>();
  private final Map<Long, Rule> rulesById = new HashMap<Long, Rule>();
  /**
   * Only setRuleId writes this map, and getRuleId reads it only when the uuid map has no entry at
   * all.
   */
  private final Map<String, Id> ruleIdsByFoldedUuid = new HashMap<String, Id>();

  @Override
  public void setRule(Rule rule, boolean onlyIfAbsent) {
    // Checked before any map is touched, because the name is lower-cased on the next line.
    if (rule.getName() == null) {
      throw new IllegalArgumentException("Rule name cannot be null: " + rule);
    }
    // Folding makes lookups ignore case, so "Total" and "TOTAL" both land on the key "total".
    String foldedRuleName = rule.getName().toLowerCase();
    if (!rule.isSystem()) {
      // With onlyIfAbsent an existing entry, including a NOT_A_RULE marker, is kept, otherwise it
      // is replaced. Each map is decided separately, so one call can update one map and leave
      // another unchanged.
      if (onlyIfAbsent) {
        nonSystemRulesByFoldedName.putIfAbsent(foldedRuleName, rule);
      } else {
        nonSystemRulesByFoldedName.put(foldedRuleName, rule);
      }
    }
    // A rule with no uuid can be reached only by name or content id.
    String uuid = rule.getUuid();
    if (uuid != null) {
      String foldedUuid = uuid.toLowerCase();
      if (onlyIfAbsent) {
        rulesByFoldedUuid.putIfAbsent(foldedUuid, rule);
      } else {
        rulesByFoldedUuid.put(foldedUuid, rule);
      }
    }
    Long contentId = rule.getContentId();
    if (contentId != null) {
      if (onlyIfAbsent) {
        rulesById.putIfAbsent(contentId, rule);
      } else {
        rulesById.put(contentId, rule);
      }
    }
  }

  @Override
  public void removeRule(Id id) {
    if (id == null || id.getKey() == null) {
      return;
    }

    EvaluableProvenance evaluableProvenance = Domain.evaluableProvenanceOf(id.getDomain());

    // We need to remove based on what type of ID we are removing.

    // SYSTEM or MIXED_TYPES ids are looked up by uuid
    if (evaluableProvenance.equals(EvaluableProvenance.SYSTEM_ONLY) || evaluableProvenance.equals(EvaluableProvenance.MIXED_TYPES)) {
      // If no folded uuid comes back, the uuid and content-id maps are left alone.
      String foldedUuid = Id.foldedUuidForSystemRule(id);
      if(foldedUuid != null){
        Rule rule = rulesByFoldedUuid.remove(foldedUuid);
        // The content-id entry is dropped too, so getRuleByContentId stops returning the removed
        // rule, but the name entry stays in this branch.
        if(rule != null && rule.getContentId() != null){
          rulesById.remove(rule.getContentId());
        }
      }
    }

    // DESIGN or MIXED_TYPES ids are looked up by name
    if (evaluableProvenance.equals(EvaluableProvenance.DESIGN_ONLY) || evaluableProvenance.equals(EvaluableProvenance.MIXED_TYPES)) {
      // The key is used as given and not lower-cased, so it matches only an entry whose folded
      // name equals it exactly.
      Rule rule = nonSystemRulesByFoldedName.remove(id.getKey());
      if(rule != null){
        String uuid = rule.getUuid();
        if(uuid != null) {
          String foldedUuid = uuid.toLowerCase();
          rulesByFoldedUuid.remove(foldedUuid);
        }
        Long contentId = rule.getContentId();
        if (contentId != null){
          rulesById.remove(contentId);
        }
      }
    }
  }

  @Override
  public Rule getRuleById(Id id) {
    if (id == null || id.getKey() == null) {
      return null;
    }

    EvaluableProvenance evaluableProvenance = Domain.evaluableProvenanceOf(id.getDomain());

    if (evaluableProvenance.equals(EvaluableProvenance.SYSTEM_ONLY)) {
      String uuid = Id.foldedUuidForSystemRule(id);
      return getRuleByUuid(uuid);
    }

    if (evaluableProvenance.equals(EvaluableProvenance.DESIGN_ONLY)) {
      return getRuleByName(id.getKey());
    }

    // Mixed id: try the uuid first, then the name
    String uuid = Id.foldedUuidForSystemRule(id);
    Rule rule = getRuleByUuid(uuid);
    if (rule == null) {
      rule = getRuleByName(id.getKey());
    }
    return rule;

  }

  /**
   * Lower-cases the name so it matches the keys written by setRule, and returns null for a null
   * name.
   */
  private Rule getRuleByName(String name) {
    if (name == null) {
      return null;
    }
    String foldedName = name.toLowerCase();
    return nonSystemRulesByFoldedName.get(foldedName);
  }

  @Override
  public Rule getRuleByUuid(String uuid) {
    if (uuid == null) {
      return null;
    }
    String foldedUuid = uuid.toLowerCase();
    return rulesByFoldedUuid.get(foldedUuid);
  }

  @Override
  public Rule getRuleByContentId(Long id) {
    // Content ids are not folded, and a null or unknown id gives null because setRule never stores
    // a null key.
    return rulesById.get(id);
  }

  @Override
  public void clear() {
    nonSystemRulesByFoldedName.clear();
    rulesByFoldedUuid.clear();
    rulesById.clear();
    ruleIdsByFoldedUuid.clear();
  }

  @Override
  public Collection<Long> getCachedRuleIds() {
    // A read-only view of the live key set, so later puts and removes show through it.
    return Collections.unmodifiableCollection(rulesById.keySet());
  }

  @Override
  public Set<PluginComponentRule> getPluginComponentRules() {
    // This implementation doesn't use plugin component rules.
    return Collections.emptySet();
  }

  @Override
  public void markAsNotARule(Id id) {
    if (id == null || id.getKey() == null) {
      return;
    }

    EvaluableProvenance evaluableProvenance = Domain.evaluableProvenanceOf(id.getDomain());

    // SYSTEM or MIXED_TYPES ids are marked by uuid, in preference to the name
    if (evaluableProvenance.equals(EvaluableProvenance.SYSTEM_ONLY) || evaluableProvenance.equals(EvaluableProvenance.MIXED_TYPES)) {
      final String foldedUuid = Id.foldedUuidForSystemRule(id);
      if (foldedUuid != null) {
        // Stores the marker so later uuid lookups find NOT_A_RULE instead of nothing.
        rulesByFoldedUuid.put(foldedUuid, NOT_A_RULE);
      }
    } else {
      // Only mark by name if the id has no uuid to mark
      nonSystemRulesByFoldedName.put(id.getKey(), NOT_A_RULE);
    }
  }

  public void clearNonSystemCache() {
    ruleIdsByFoldedUuid.clear();
    nonSystemRulesByFoldedName.clear();
    // System rules stay reachable by uuid and content id, while the name map and the id side map
    // are emptied completely.
    rulesByFoldedUuid.entrySet().removeIf(entry -> !entry.getValue().isSystem());
    rulesById.entrySet().removeIf(entry -> !entry.getValue().isSystem());
  }

  @Override
  public void printPerformance() {
  }

  @Override
  public void invalidateRule(String name, String uuid) {
    if (name != null) {
      String foldedName = name.toLowerCase();
      nonSystemRulesByFoldedName.remove(foldedName);
    }
    if (uuid != null) {
      String foldedUuid = uuid.toLowerCase();
      rulesByFoldedUuid.remove(foldedUuid);
      ruleIdsByFoldedUuid.remove(foldedUuid);
    }
  }

  /**
   * Replaces any entry under the name and uuid with NOT_A_RULE, so getRuleId gives null and
   * isCachedNonConstant gives false until setRule without onlyIfAbsent stores a rule again.
   */
  public void definingRule(String name, String uuid) {
    if (name != null) {
      String foldedName = name.toLowerCase();
      nonSystemRulesByFoldedName.put(foldedName, NOT_A_RULE);
    }
    if (uuid != null) {
      String foldedUuid = uuid.toLowerCase();
      rulesByFoldedUuid.put(foldedUuid, NOT_A_RULE);
    }
  }

  @Override
  public boolean isCachedNonConstant(String name, String uuid) {
    Rule rule = getRuleByUuid(uuid);
    rule = (rule == null) ? getRuleByName(name) : rule;
    // True only for a real rule whose type is not CONSTANT. A miss or the marker gives false.
    return rule != null && rule != NOT_A_RULE && rule.getType() != RuleType.CONSTANT;
  }

  public void clearLocalNonSystemCache() {
    clearNonSystemCache();
  }

  @Override
  public void setRuleId(String uuid, Id id) {
    // The uuid must not be null, since it is lower-cased without a check.
    ruleIdsByFoldedUuid.put(uuid.toLowerCase(), id);
  }

  @Override
  public Id getRuleId(String uuid) {
    Rule rule = getRuleByUuid(uuid);
    if (rule != null) {
      // The marker yields null without consulting the side map. The side map is read only when the
      // uuid map has no entry, and a null uuid fails there on toLowerCase.
      return (NOT_A_RULE == rule) ? null : rule.getId();
    } else {
      return ruleIdsByFoldedUuid.get(uuid.toLowerCase());
    }
  }

  /**
   * Does exactly what clearLocalNonSystemCache does.
   */
  public void clearLocalNonSystemCacheRemovingNulls() {
    clearNonSystemCache();
  }

  @Override
  public boolean supportsRule(Rule rule) {
    // Plugin component rules are not supported.
    return !PluginComponentRule.isPluginComponentRule(rule);
  }
}
