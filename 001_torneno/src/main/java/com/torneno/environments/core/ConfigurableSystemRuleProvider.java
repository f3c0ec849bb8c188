package com.torneno.environments.core;

import com.torneno.core.expr.ConcurrentHashMapSupportingNull;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.util.PortablePreconditions;
import com.google.j2objc.annotations.ObjectiveCName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A rule provider for system rules whose underlying files are listed and parsed by a supplied {@link RuleParser}.
 */
public class ConfigurableSystemRuleProvider extends AbstractCachedRuleProvider {
    private final Map<String, String> availableSystemRuleFiles = new ConcurrentHashMap<>();
    private final Map<String, Rule> uuidToRule = new ConcurrentHashMapSupportingNull<>();
    private final RuleParser ruleParser;

    public interface RuleParser {
        @ObjectiveCName("parseWithUuid:fileName:")
        Rule parse(String uuid, String fileName);

        @ObjectiveCName("availableFiles")
        String[] getAvailableFiles();
    }

    @ObjectiveCName("initWithRuleParser:")
    public ConfigurableSystemRuleProvider(RuleParser ruleParser) {
        PortablePreconditions.checkNotNull(ruleParser);
        this.ruleParser = ruleParser;
    }

    private void addSystemRuleFileName(String fileName) {
        if (fileName != null) {
            // Keys are lowercased so that lookups ignore case. If two files differ only in case,
            // the one listed last wins.
            availableSystemRuleFiles.put(getUuidFromFileName(fileName).toLowerCase(), fileName);
        }
    }

    /**
     * The uuid is everything before the last period, so "Rule.Name.xml" gives "Rule.Name". A name
     * with no period makes substring throw, so every listed file needs an extension.
     */
    private static String getUuidFromFileName(String fileName) {
        int lastPeriod = fileName.lastIndexOf('.');
        return fileName.substring(0, lastPeriod);
    }

    /** Returns cached instance of a rule or null if not in the cache */
    private Rule getRuleFromCache(String uuid) {
        if (uuid != null) {
            return uuidToRule.get(uuid.toLowerCase());
        }
        return null;
    }

    @Override
    public Rule getRuleByUuid(String uuid) {
        ensureInitialized();
        if (uuid == null) {
            return null;
        }
        Rule cachedRule = getRuleFromCache(uuid);
        if (cachedRule != null) {
            return cachedRule;
        }
        String lowerCaseUuid = uuid.toLowerCase();
        String fileName = availableSystemRuleFiles.get(lowerCaseUuid);
        if (fileName != null) {
            // Parses with the uuid as cased in the file name, not as the caller cased it, and
            // caches the rule under the lowercased key. A null parse result is never served from
            // the cache, so that uuid is parsed again on the next call.
            Rule result = ruleParser.parse(getUuidFromFileName(fileName), fileName);
            uuidToRule.put(lowerCaseUuid, result);
            return result;
        }
        return null;
    }

    @Override
    public Rule getRuleById(Id id) {
        if (id == null || id.getKey() == null) {
            return null;
        }
        if (id.isDomain(Domain.SYS)) {
            String uuid = Id.foldedUuidForSystemRule(id);
            return getRuleByUuid(uuid);
        }
        return null;
    }

    @Override
    public Rule getRuleByContentId(Long contentId) {
        // system rules are not looked up by content id
        return null;
    }

    @Override
    public Id getRuleId(String uuid) {
        Rule rule = getRuleByUuid(uuid);
        return rule == null ? null : rule.getId();
    }

    /**
     * Returns true only after an earlier getRuleByUuid call has parsed the rule. The name is
     * ignored, and the file list is not loaded.
     */
    @Override
    public boolean isCachedNonConstant(String name, String uuid) {
        if (uuid == null) {
            return false;
        }
        Rule rule = getRuleFromCache(uuid);
        return rule != null;
    }

    /**
     * The file list is loaded only while the map is empty. If the parser lists nothing, it is
     * asked again on every lookup. Concurrent first calls wait for each other, so none sees a
     * partly filled map.
     */
    private synchronized void ensureInitialized() {
        if (availableSystemRuleFiles.isEmpty()) {
            String[] availableFiles = ruleParser.getAvailableFiles();
            for (String file : availableFiles) {
                addSystemRuleFileName(file);
            }
        }
    }

    public int getCachedRuleCount() {
        return this.uuidToRule.size();
    }
}
