/*
 * Rule repository layered over a delegate that keeps mocked rules in three local indexes: by id,
 * by uuid and by content id. Lookups by id, uuid and content id check these indexes first and fall
 * back to the delegate. setRule writes only locally, while removeRule, markAsNotARule and clear
 * act on the local indexes and on the delegate. Folder, cache, import and most other operations
 * pass straight to the delegate, so they see no mocked rules.
 */
package com.torneno.core.expr.tree.substitutingfunctions;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.rule.PluginComponentRule;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class SubstituteRuleRepository implements RuleRepository {
    /**
     * Receives every operation the mocked indexes do not answer. Removals and clear are always
     * forwarded to it too.
     */
    private RuleRepository delegateRuleRepository;
    /**
     * setRule writes each rule into this map and the two below. Removal by id clears the uuid and
     * content-id entries of the rule found under that id.
     */
    private final Map<Id, Rule> mockRulesById = new HashMap<>();
    private final Map<String, Rule> mockRulesByUuid = new HashMap<>();
    private final Map<Long, Rule> mockRulesByContentId = new HashMap<>();

    public SubstituteRuleRepository(RuleRepository delegateRuleRepository) {
        this.delegateRuleRepository = delegateRuleRepository;
    }

    /* methods backed by the mocked rules */

    @Override
    public Rule setRule(Rule rule)
    {
        // A null rule is ignored and null is returned.
        if (rule != null)
        {
            mockRulesById.put(rule.getId(), rule);
            mockRulesByUuid.put(rule.getUuid(), rule);
            // A later rule with the same content id replaces the earlier one in this index.
            mockRulesByContentId.put(rule.getContentId(), rule);
        }
        return rule;
    }

    @Override
    public Rule setRule(Rule rule, boolean onlyIfAbsent)
    {
        if (rule != null) {
            // When onlyIfAbsent is true, the rule is stored only when no rule with its uuid is found,
            // either here or in the delegate. The given rule is returned in either case.
            Rule retrievedRule = getRuleByUuid(rule.getUuid());
            // Since getRuleByUuid also asks the delegate, a rule the delegate already knows is not
            // mocked when onlyIfAbsent is true.
            if (!onlyIfAbsent || retrievedRule == null) {
                setRule(rule);
            }
        }

        return rule;
    }

    @Override
    public void setFolder(String folderUuid, String parentUuid) {
        delegateRuleRepository.setFolder(folderUuid, parentUuid);
    }

    @Override
    public boolean unsafeReloadSystemRule(String uuid, String xml, Consumer<Exception> parseExceptionCallback) {
        return delegateRuleRepository.unsafeReloadSystemRule(uuid, xml, parseExceptionCallback);
    }

    @Override
    public void removeRule(Id id)
    {
        // The rule found under the id supplies the uuid and content id to drop from the other two
        // indexes.
        Rule originalDeletedRule = mockRulesById.remove(id);
        if (originalDeletedRule != null)
        {
            mockRulesByUuid.remove(originalDeletedRule.getUuid());
            mockRulesByContentId.remove(originalDeletedRule.getContentId());
        }
        // Called even when a mocked rule was removed, so the delegate also drops any rule it has
        // under this id.
        delegateRuleRepository.removeRule(id);
    }

    @Override
    public Rule getRuleById(Id id)
    {
        return getRuleById(id, true);
    }

    @Override
    public Rule getRuleById(Id id, boolean identifySystemRules)
    {
        Rule ruleResponse = null;
        // With identifySystemRules false, the local indexes are skipped, so mocked rules are not
        // found by id.
        if (identifySystemRules)
        {
            ruleResponse = mockRulesById.get(id);
            if (ruleResponse != null)
            {
                return ruleResponse;
            }
            // A second local try uses the uuid that Id.foldedUuidForSystemRule derives from the
            // id.
            ruleResponse = mockRulesByUuid.get(Id.foldedUuidForSystemRule(id));
            if (ruleResponse != null)
            {
                return ruleResponse;
            }
        }
        // Reached when neither local lookup finds a rule, or when system rules are not identified.
        return delegateRuleRepository.getRuleById(id, identifySystemRules);
    }

    @Override
    public Rule getRuleByUuid(String uuid)
    {
        Rule ruleResp = mockRulesByUuid.get(uuid);
        // A mocked rule with this uuid shadows the delegate's rule.
        return ruleResp != null ? ruleResp : delegateRuleRepository.getRuleByUuid(uuid);
    }

    @Override
    public Rule getRuleByContentId(Long contentId)
    {
        Rule ruleResp = mockRulesByContentId.get(contentId);
        // Same local-first order as the uuid lookup, keyed by content id.
        return ruleResp != null ? ruleResp : delegateRuleRepository.getRuleByContentId(contentId);
    }

    @Override
    public Set<PluginComponentRule> getPluginComponentRules() {
        Set<PluginComponentRule> rules = new HashSet<>();
        // The uuid index is scanned, and only rules that PluginComponentRule.isPluginComponentRule
        // accepts are cast and added.
        for (Rule rule : mockRulesByUuid.values())
        {
            if (PluginComponentRule.isPluginComponentRule(rule))
            {
                rules.add((PluginComponentRule)rule);
            }
        }
        // includes both the mocked plugin component rules and the delegate's
        rules.addAll(delegateRuleRepository.getPluginComponentRules());
        return rules;
    }

    /**
     * Only the delegate's plugin component rules are cleared; the mocked rules are kept.
     */
    @Override
    public void clearPluginComponentRules()
    {
        // Mocked plugin component rules stay in the local indexes, so getPluginComponentRules
        // still returns them afterwards.
        delegateRuleRepository.clearPluginComponentRules();
    }

    @Override
    public void clear()
    {
        // All three indexes are emptied before the delegate is cleared, so no mocked rule
        // survives.
        mockRulesById.clear();
        mockRulesByUuid.clear();
        mockRulesByContentId.clear();
        delegateRuleRepository.clear();
    }

    @Override
    public void clearForTypeUpdates(boolean includeSystemRules) {
        delegateRuleRepository.clearForTypeUpdates(includeSystemRules);
    }

    @Override
    public void printPerformance() { delegateRuleRepository.printPerformance();}

    @Override
    public void enableOverrideCaching(boolean enable) {
        delegateRuleRepository.enableOverrideCaching(enable);

    }

    @Override
    public void forceInvalidateRuleInCache() {
        delegateRuleRepository.forceInvalidateRuleInCache();

    }

    @Override
    public void disableForceInvalidateRuleInCache() {
        delegateRuleRepository.disableForceInvalidateRuleInCache();
    }

    @Override
    public void markAsNotARule(Id id) {
        // Drops the mocked rule from all three indexes the same way as removeRule, then tells the
        // delegate.
        Rule removedRule = mockRulesById.remove(id);
        if (removedRule != null) {
            mockRulesByUuid.remove(removedRule.getUuid());
            mockRulesByContentId.remove(removedRule.getContentId());
        }
        delegateRuleRepository.markAsNotARule(id);
    }

    /* delegated methods */

    @Override
    public Rule invalidateRule(String name, String uuid) {
        return delegateRuleRepository.invalidateRule(name, uuid);
    }

    @Override
    public DefiningRuleCloseable definingRule(String name, String uuid) {
        return delegateRuleRepository.definingRule(name, uuid);
    }

    @Override
    public void updateCacheForRuleChange(Rule rule)
    {
        delegateRuleRepository.updateCacheForRuleChange(rule);
    }

    @Override
    public void updateCache(String name, String uuid)
    {
        delegateRuleRepository.updateCache(name, uuid);
    }

    @Override
    public void updateCache(String[] names, String[] uuids)
    {
        delegateRuleRepository.updateCache(names, uuids);
    }

    @Override
    public boolean isCachedNonConstant(String name, String uuid)
    {
        return delegateRuleRepository.isCachedNonConstant(name, uuid);
    }

    @Override
    public void ensurePrecedentRulesAreCached(Collection<Long> ruleIds)
    {
        delegateRuleRepository.ensurePrecedentRulesAreCached(ruleIds);
    }

    @Override
    public Id getRuleId(String uuid) {
        // Resolves only through the delegate, so a uuid that is only mocked here is not turned
        // into an id.
        return delegateRuleRepository.getRuleId(uuid);
    }

    @Override
    public Set<Rule> getRulesInBundledAppsFolder(String folderUuid) {
        return delegateRuleRepository.getRulesInBundledAppsFolder(folderUuid);
    }

    /**
     * A rule counts as mocked if it is mocked here or in the delegate.
     */
    @Override
    public boolean isMockedRule(String uuid) {
        return mockRulesByUuid.get(uuid) != null || delegateRuleRepository.isMockedRule(uuid);
    }

    @Override
    public boolean isInBundledAppsOnly(String uuid) {
        // Delegate only; mocked rules are not considered here.
        return delegateRuleRepository.isInBundledAppsOnly(uuid);
    }

    @Override
    public boolean canEvaluateInK(String uuid) {
        return delegateRuleRepository.canEvaluateInK(uuid);
    }

    @Override
    public void importForTesting(File appsDir) {
        delegateRuleRepository.importForTesting(appsDir);
    }

    @Override
    public void enableServerCacheVersion(boolean enable) {
        delegateRuleRepository.enableServerCacheVersion(enable);
    }

    @Override
    public List<String> getParentFoldersUuidForRule(Rule rule) {
        return delegateRuleRepository.getParentFoldersUuidForRule(rule);
    }
}
