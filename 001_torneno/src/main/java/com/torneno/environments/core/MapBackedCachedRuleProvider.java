/*
 * Caches rules in memory under three indexes: non-system rules by lowercased name, every rule by
 * lowercased UUID, and every rule by content id. A fourth map keeps rule Ids by lowercased UUID,
 * which getRuleId reads when no rule object is cached for that UUID. getRuleById picks the name or
 * UUID index from the provenance of the Id's domain. The NOT_A_RULE marker records keys known not
 * to be rules, so later lookups can tell that case apart from a plain miss. Each map is a
 * ConcurrentHashMap, so single reads and writes may come from several threads.
 */
package com.torneno.environments.core;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvaluableProvenance;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.environment.CacheRuleProvider;
import com.torneno.core.expr.rule.PluginComponentRule;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MapBackedCachedRuleProvider implements CacheRuleProvider {

    /**
     * System rules are never put here, so a name lookup finds only design rules, pending rules
     * from definingRule, or NOT_A_RULE markers.
     */
    private final Map<String, Rule> nonSystemRulesByFoldedName = new ConcurrentHashMap<>();
    private final Map<String, Rule> rulesByFoldedUuid = new ConcurrentHashMap<>();
    private final Map<Long, Rule> rulesById = new ConcurrentHashMap<>();
    /**
     * Filled only by setRuleId and read by getRuleId. clear, clearForTypeUpdates and
     * invalidateRule empty it, but removeRule leaves it untouched.
     */
    private final Map<String,Id> ruleIdsByFoldedUuid = new ConcurrentHashMap<String,Id>();


    @Override
    @SuppressFBWarnings("RV_RETURN_VALUE_OF_PUTIFABSENT_IGNORED")
    public void setRule(Rule rule, boolean onlyIfAbsent) {
        if (rule.getName() == null) {
            throw new IllegalArgumentException("Rule name cannot be null: " + rule);
        }
        // Keys are lowercased so lookups ignore case: a non-system rule named "TaxRate" with UUID
        // "AB-1" and content id 7 is stored under "taxrate", "ab-1" and 7, and
        // getRuleByName("TAXRATE") finds it.
        String foldedRuleName = rule.getName().toLowerCase();

        if (!rule.isSystem()) {
            // With onlyIfAbsent an existing entry under the same key is kept. Each index decides
            // on its own, so one index may keep an older rule while another takes the new one.
            if (onlyIfAbsent) {
                nonSystemRulesByFoldedName.putIfAbsent(foldedRuleName, rule);
            } else {
                nonSystemRulesByFoldedName.put(foldedRuleName, rule);
            }
        }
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

        // SYSTEM_ONLY and MIXED_TYPES domains drop the UUID entry and the content id of the rule
        // it held. DESIGN_ONLY and MIXED_TYPES domains drop the name entry and then every index of
        // the removed rule, so a mixed Id is cleared from both sides.
        EvaluableProvenance evaluableProvenance = Domain.evaluableProvenanceOf(id.getDomain());
        if (evaluableProvenance == EvaluableProvenance.SYSTEM_ONLY
                || evaluableProvenance == EvaluableProvenance.MIXED_TYPES) {
            String foldedUuid = Id.foldedUuidForSystemRule(id);
            if (foldedUuid != null) {
                Rule rule = rulesByFoldedUuid.remove(foldedUuid);
                if (rule != null && rule.getContentId() != null) {
                    rulesById.remove(rule.getContentId());
                }
            }
        }

        if (evaluableProvenance == EvaluableProvenance.DESIGN_ONLY
                || evaluableProvenance == EvaluableProvenance.MIXED_TYPES) {
            Rule rule = nonSystemRulesByFoldedName.remove(id.getKey());
            if (rule != null) {
                String uuid = rule.getUuid();
                if (uuid != null) {
                    String foldedUuid = uuid.toLowerCase();
                    rulesByFoldedUuid.remove(foldedUuid);
                }
                Long contentId = rule.getContentId();
                if (contentId != null) {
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
        final EvaluableProvenance evaluableProvenance = Domain.evaluableProvenanceOf(id.getDomain());
        if (evaluableProvenance == EvaluableProvenance.SYSTEM_ONLY) {
            String uuid = Id.foldedUuidForSystemRule(id);
            return getRuleByUuid(uuid);
        } else if (evaluableProvenance == EvaluableProvenance.DESIGN_ONLY) {
            return getRuleByName(id.getKey());
        } else { // mixed types
            // The UUID index is tried first and the name index only on a miss, so a rule found by
            // UUID wins over one found by name. A null folded UUID simply yields null from
            // getRuleByUuid.
            String uuid = Id.foldedUuidForSystemRule(id);
            Rule rule = getRuleByUuid(uuid);
            if (rule == null) {
                rule = getRuleByName(id.getKey());
            }
            return rule;
        }
    }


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
        // A null id goes straight to ConcurrentHashMap.get, which throws NullPointerException.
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
        // The wrapper is a live read-only view of the key set, so it reflects later puts and
        // removals rather than being a snapshot.
        return Collections.unmodifiableCollection(rulesById.keySet());
    }

    @Override
    public void markAsNotARule(Id id) {
        if (id == null || id.getKey() == null) {
            return;
        }
        EvaluableProvenance evaluableProvenance = Domain.evaluableProvenanceOf(id.getDomain());
        if (evaluableProvenance == EvaluableProvenance.SYSTEM_ONLY) { //might not be found, but has a folded uuid
            String foldedUuid = Id.foldedUuidForSystemRule(id);
            if (foldedUuid != null) {
                // The marker replaces any rule already cached under that key, so getRuleId then
                // returns null and isCachedNonConstant returns false for that UUID.
                rulesByFoldedUuid.put(foldedUuid, NOT_A_RULE);
            }
        } else {
            // Every domain other than SYSTEM_ONLY, MIXED_TYPES included, is marked in the name
            // index only.
            nonSystemRulesByFoldedName.put(id.getKey(), NOT_A_RULE);
        }
    }


    @Override
    public void clearForTypeUpdates(boolean includeSystemRules) {
        ruleIdsByFoldedUuid.clear();
        nonSystemRulesByFoldedName.clear();
        // The name index and the stored Ids go entirely, while the other two indexes keep system
        // rules. Removing entries during the loop is allowed because ConcurrentHashMap iterators
        // are weakly consistent and never throw ConcurrentModificationException.
        for (Map.Entry<String, Rule> entry : rulesByFoldedUuid.entrySet()) {
            if (!entry.getValue().isSystem()) {
                rulesByFoldedUuid.remove(entry.getKey());
            }
        }
        for (Map.Entry<Long, Rule> entry : rulesById.entrySet()) {
            if (!entry.getValue().isSystem()) {
                rulesById.remove(entry.getKey());
            }
        }
    }

    @Override
    public void printPerformance() {

    }


    @Override
    public void invalidateRule(String name, String uuid) {
        // Removes the name, UUID and stored-Id entries but not the content id entry, so
        // getRuleByContentId can still return the rule afterwards.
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

    @Override
    @SuppressFBWarnings("RV_RETURN_VALUE_OF_PUTIFABSENT_IGNORED")
    public void definingRule(PendingRule pendingRule) {
        String name = pendingRule.getName();
        if (name != null) {
            String foldedName = name.toLowerCase();
            // putIfAbsent keeps a rule that is already cached in place; the pending rule only
            // fills empty slots. setRule with onlyIfAbsent false can later replace it, while
            // setRule with onlyIfAbsent true leaves it.
            nonSystemRulesByFoldedName.putIfAbsent(foldedName, pendingRule);
        }
        String UUID = pendingRule.getUuid();
        if (UUID != null) {
            String foldedUuid = UUID.toLowerCase();
            rulesByFoldedUuid.putIfAbsent(foldedUuid, pendingRule);
        }
    }

    @Override
    public boolean isCachedNonConstant(String name, String uuid) {
        // The UUID index wins; the name index is tried only when the UUID is null or misses.
        Rule rule = getRuleByUuid(uuid);
        rule = rule == null ? getRuleByName(name) : rule;
        // Missing keys, NOT_A_RULE markers and CONSTANT rules all give false.
        return rule != null && rule != NOT_A_RULE && rule.getType() != RuleType.CONSTANT;
    }

    @Override
    public void clearLocalForCustomerRuleUpdates() {
        // Same clearing as clearForTypeUpdates, which keeps system rules in the UUID and content
        // id indexes.
        clearForTypeUpdates(false);
    }


    @Override
    public void setRuleId(String uuid, Id ruleId) {
        // The uuid is lowercased, so it must not be null.
        ruleIdsByFoldedUuid.put(uuid.toLowerCase(), ruleId);
    }

    @Override
    public Id getRuleId(String uuid) {
        Rule rule = getRuleByUuid(uuid);
        if (rule != null) {
            // A cached rule takes precedence over a stored Id, and a NOT_A_RULE marker yields null
            // even when setRuleId stored an Id for that UUID.
            return NOT_A_RULE == rule ? null : rule.getId();
        }
        return ruleIdsByFoldedUuid.get(uuid.toLowerCase());
    }

    @Override
    public boolean supportsRule(Rule rule) {
        // Plugin component rules are refused; every other rule is accepted.
        return !PluginComponentRule.isPluginComponentRule(rule);
    }

}
