package com.torneno.core.expr.portable.environment;

import com.torneno.core.configuration.EvaluatorFeatureToggles;
import com.torneno.core.expr.AppianUrn;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.PluginComponentRule;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.rule.RuleType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NOTE: Responsibility of {@link DefaultRuleRepository} is only to provide caching service for <tt>Rule</tt>.
 * The caching will happen only for <tt>Rule</tt> that needs to be cached and only when caching is allowed.
 */
public class DefaultRuleRepository implements RuleRepository {
    private static final Logger LOG = LoggerFactory.getLogger(RuleRepository.class);
    private final List<CacheRuleProvider> cacheRuleProviders;
    private final List<NonCacheRuleProvider> nonCacheRuleProviders;
    private final RecordTypeUnwrapper recordTypeUnwrapper;
    private final InsideWebAppDetector insideWebAppDetector;
    private final EvaluatorFeatureTogglesProvider evaluatorFeatureTogglesProvider;
    /**
     * Override caching starts enabled, so results are cached even outside an application server
     * until it is turned off.
     */
    private boolean cachingOverrideEnabled = true;
    private boolean isConsDomainConstantModeSafe;

    public DefaultRuleRepository(List<CacheRuleProvider> cacheRuleProviders, List<NonCacheRuleProvider> nonCacheRuleProviders,
            RecordTypeUnwrapper recordTypeUnwrapper, InsideWebAppDetector insideWebAppDetector,
            EvaluatorFeatureTogglesProvider evaluatorFeatureTogglesProvider) {
        this.cacheRuleProviders = cacheRuleProviders;
        this.nonCacheRuleProviders = nonCacheRuleProviders;
        this.recordTypeUnwrapper = recordTypeUnwrapper;
        this.insideWebAppDetector = insideWebAppDetector;
        this.evaluatorFeatureTogglesProvider = evaluatorFeatureTogglesProvider;
    }

    /**
     * Enables or disables override caching. Disabling it while outside an application server clears the cache.
     *
     * @param state enables override caching if true
     */
    @Override
    public void enableOverrideCaching(boolean state) {
        boolean previousState = this.cachingOverrideEnabled;
        this.cachingOverrideEnabled = state;

        // The cache is cleared only on a true-to-false transition, and only outside an application
        // server. Disabling an already disabled override clears nothing.
        if (!state && previousState && !insideWebAppDetector.isWithinApplicationServer()) {
            this.clear();
        }
    }

    /**
     * Enables override caching.
     */
    @Override
    synchronized public void forceInvalidateRuleInCache() {
        // This method and the next one change only the override flag. Turning it off here may
        // clear the cache, as described in enableOverrideCaching.
        enableOverrideCaching(true);
    }

    /**
     * Disables override caching.
     */
    @Override
    synchronized public void disableForceInvalidateRuleInCache() {
        enableOverrideCaching(false);
    }

    @Override
    public void printPerformance() {
        // Cache providers are always consulted before non-cache providers, in list order,
        // throughout this class.
        for (CacheRuleProvider cacheRuleProvider : cacheRuleProviders) {
            cacheRuleProvider.printPerformance();
        }
        for (NonCacheRuleProvider nonCacheRuleProvider : nonCacheRuleProviders) {
            nonCacheRuleProvider.printPerformance();
        }
    }

    /**
     * Stores a rule in the first cache provider that supports it.
     *
     * @param rule rule to put in the cache
     * @return the cached rule after all processing has been done on it
     */
    @Override
    public Rule setRule(Rule rule) {
        return setRule(rule, false);
    }

    @Override
    public void setFolder(String folderUuid, String parentUuid) {
        for(CacheRuleProvider cacheRuleProvider : cacheRuleProviders) {
            cacheRuleProvider.setFolder(folderUuid, parentUuid);
        }
    }

    /**
     * Stores a rule in the first cache provider that supports it.
     *
     * @param rule            rule to put in the cache
     * @param onlyIfAbsent    the rule must not be setup if other rule already exists in cache
     * @return the cached rule after all processing has been done on it
     */
    @Override
    public Rule setRule(Rule rule, boolean onlyIfAbsent) {
        if (rule == null) {
            return null;
        }

        Rule unwrappedRule = recordTypeUnwrapper.unwrapHiddenTypes(rule);

        for (CacheRuleProvider cacheRuleProvider : cacheRuleProviders) {
            // The provider is chosen by testing the rule as passed in, but the unwrapped rule is
            // what gets stored and returned. Only the first supporting provider stores it. When no
            // provider supports it, the unwrapped rule is still returned but is not cached.
            if (cacheRuleProvider.supportsRule(rule)) {
                cacheRuleProvider.setRule(unwrappedRule, onlyIfAbsent);
                return unwrappedRule;
            }
        }

        return unwrappedRule;
    }

    /**
     * Call {@link CacheRuleProvider#unsafeReloadSystemRule}
     * @param uuid the uuid of the rule
     * @param xml - the XML of the Rule.
     * @param parseExceptionCallback - the parse exception callback
     */
    @Override
    public boolean unsafeReloadSystemRule(String uuid, String xml, Consumer<Exception> parseExceptionCallback){
        boolean isShipped = false;
        EvaluatorFeatureToggles featureToggles = EvaluationEnvironment.getEvaluatorFeatureTogglesProvider().getFeatureToggles();
        // With the toggle off, nothing is reloaded and false is returned. Otherwise only the first
        // provider that reports success handles the rule.
        if (featureToggles.enableAppianEngineeringFeatures()) {
            for (CacheRuleProvider cacheRuleProvider : cacheRuleProviders) {
                if( cacheRuleProvider.unsafeReloadSystemRule(uuid,xml, parseExceptionCallback) ){
                    isShipped = true;
                    break;
                }
            }
        }
        return isShipped;
    }

    @Override
    public void removeRule(Id id) {
        // System-domain rules are never removed. Non-system ids are removed from every cache
        // provider, not just the first.
        if (id == null || Domain.SYS.equals(id.getDomain())) {
            return;
        }

        for (CacheRuleProvider cacheRuleProvider : cacheRuleProviders) {
            cacheRuleProvider.removeRule(id);
        }
    }

    @Override
    public void clear() {
        for (CacheRuleProvider cacheRuleProvider : cacheRuleProviders) {
            cacheRuleProvider.clear();
        }
    }

    @Override
    public Set<PluginComponentRule> getPluginComponentRules() {
        for (CacheRuleProvider cacheRuleProvider : cacheRuleProviders) {
            Set<PluginComponentRule> pluginComponentRules = cacheRuleProvider.getPluginComponentRules();
            // A non-null empty set from a provider still ends the search.
            if (pluginComponentRules != null) {
                return pluginComponentRules;
            }
        }

        return Collections.emptySet();
    }

    @Override
    public void clearPluginComponentRules() {
        for (Rule rule : getPluginComponentRules()) {
            removeRule(rule.getId());
        }
    }

    /**
     * Finds a rule by the id.  Supports user-defined functions, and system-defined rules.
     *
     * @param id           rule id
     * @return the rule, or null if not found
     */
    @Override
    public Rule getRuleById (Id id) {
        return getRuleById(id, true);
    }

    @Override
    public Rule getRuleById (Id id, boolean searchSystemFunctions) {
        // A null key or an unsupported domain returns null without recording a miss.
        if (id == null || id.getKey() == null || !isInSupportedDomain(id, evaluatorFeatureTogglesProvider)) {
            return null;
        }

        for (CacheRuleProvider cacheRuleProvider : cacheRuleProviders) {
            Rule rule = cacheRuleProvider.getRuleById(id);
            // The sentinels are compared by identity, and either one ends the lookup at once with
            // null. A negative cache entry hides the id from later cache providers and from every
            // non-cache provider until it is invalidated or cleared.
            if (CacheRuleProvider.NOT_A_RULE == rule || CacheRuleProvider.FUNCTION == rule) {
                return null;
            }

            if (rule != null) {
                return rule;
            }
        }

        for (NonCacheRuleProvider nonCacheRuleProvider : nonCacheRuleProviders) {
            Rule rule = nonCacheRuleProvider.getRuleById(id);
            if (rule != null) {
                // A rule loaded from a non-cache provider is cached, and the processed copy from
                // setRule is returned instead of the loaded instance.
                return setRule(rule);
            }
        }

        // We were unable to find a rule, so we mark it as not a rule, so we don't try looking for it again.
        if (!Domain.SYS.equals(id.getDomain())) {
            markAsNotARule(id);
        }

        return null;
    }

    /**
     * Finds the rule by the uuid.
     *
     * @param uuid        the exact uuid
     * @return the rule, or null if not found
     */
    @Override
    public Rule getRuleByUuid(String uuid) {
        Rule ruleOrPendingRuleByUuid = getRuleOrPendingRuleByUuid(uuid);
        // A pending placeholder means the rule is still being defined. Callers of this method see
        // it as not found.
        return ruleOrPendingRuleByUuid instanceof CacheRuleProvider.PendingRule ? null : ruleOrPendingRuleByUuid;
    }

    /**
     * @param uuid The exact uuid
     * @return A {@link CacheRuleProvider.PendingRule} if the rule is not available, but is being defined.  Otherwise it may return
     *         null or the rule.
     */
    private Rule getRuleOrPendingRuleByUuid(String uuid) {
        // A null uuid or an Appian URN is never looked up in any provider.
        if (uuid == null || AppianUrn.isAppianUrn(uuid)) {
            return null;
        }

        for (CacheRuleProvider cacheRuleProvider : cacheRuleProviders) {
            Rule rule = cacheRuleProvider.getRuleByUuid(uuid);
            if (rule != null) {
                return rule;
            }
        }

        for (NonCacheRuleProvider nonCacheRuleProvider : nonCacheRuleProviders) {
            Rule rule = nonCacheRuleProvider.getRuleByUuid(uuid);
            if (rule != null) {
                return setRule(rule);
            }
        }

        return null;
    }

    /**
     * Finds the rule by the uuid, waiting for it first if it is still being defined.
     *
     * @param uuid        The exact uuid
     * @param retryLimit  The number of times to check if the rule is available
     * @param timeout     The time to wait
     * @param timeoutUnit The units of {@code timeout}
     * @return the rule, or null if not found
     * @throws TimeoutException When the pending rule is not released in time.
     */
    @Override
    public Rule getRuleByUuidWaitForPending(String uuid, int retryLimit, long timeout, TimeUnit timeoutUnit) throws
      TimeoutException {

        Rule ruleOrPendingRuleByUuid = getRuleOrPendingRuleByUuid(uuid);
        if (!(ruleOrPendingRuleByUuid instanceof CacheRuleProvider.PendingRule)) {
            return ruleOrPendingRuleByUuid;
        }

        ((CacheRuleProvider.PendingRule)ruleOrPendingRuleByUuid).await(retryLimit, timeout, timeoutUnit);
        // This can still return null if the rule was not stored by the time the wait ended.
        return getRuleByUuid(uuid);
    }

    /**
     * Finds the rule by the rule id (the numeric part of the key in the id).
     *
     * @param id        the rule id (i.e. the leading integer in the key)
     * @return the rule, or null if not found
     */
    @Override
    public Rule getRuleByContentId(Long id) {
        if (id == null) {
            return null;
        }

        for (CacheRuleProvider cacheRuleProvider : cacheRuleProviders) {
            Rule cachedRule = cacheRuleProvider.getRuleByContentId(id);
            if (cachedRule != null) {
                return cachedRule;
            }
        }

        for (NonCacheRuleProvider nonCacheRuleProvider : nonCacheRuleProviders) {
            Rule rule = nonCacheRuleProvider.getRuleByContentId(id);
            if (rule != null) {
                return setRule(rule);
            }
        }

        return null;
    }

    /**
     * Checks to see which rules are already in the cache (the "precedents"), and if not, loads
     * them from the non-cache providers and stores them.
     *
     * @param ruleIds the exact rule ids (e.g. leading integer in key of id)
     */
    @Override
    public void ensurePrecedentRulesAreCached(Collection<Long> ruleIds) {
        // A null collection throws here; only an empty one returns early.
        if (ruleIds.isEmpty()) {
            return;
        }
        Collection<Long> cachedRuleIds = new ArrayList<>();
        for(CacheRuleProvider cacheRuleProvider : cacheRuleProviders){
            cachedRuleIds.addAll(cacheRuleProvider.getCachedRuleIds());
        }
        Collection<Rule> rulesToCache = new ArrayList<>();
        for(NonCacheRuleProvider nonCacheRuleProvider : nonCacheRuleProviders){
            // Ids collected from all cache providers are passed in, so each non-cache provider
            // only loads rules not yet cached.
            Collection<Rule> loadedRules = nonCacheRuleProvider.getMissingPrecedentRules(ruleIds, cachedRuleIds);
            for(Rule r : loadedRules){
                // TODO: This prevents there being any duplicates possible between providers.  Is this the correct
                // behavior, or should we make sure the latest rules are always the ones that are there?
                cachedRuleIds.add(r.getContentId());
                rulesToCache.add(r);
            }
        }
        // Rules are stored with onlyIfAbsent=true, so an entry cached after the snapshot above is
        // not overwritten.
        for(Rule r : rulesToCache) {
            this.setRule(r, true);
        }
    }

    /**
     * Mark rule as not present in the cache so that engine won't waste time looking it up from uuid or rule ids.
     *
     * @param id the id that won't be inserted into cache
     */
    @Override
    public void markAsNotARule(Id id) {
        // A miss is recorded only when results may be cached at all, and only for ids in a
        // supported domain.
        if ((insideWebAppDetector.isWithinApplicationServer() || cachingOverrideEnabled) && this.isInSupportedDomain(id, evaluatorFeatureTogglesProvider)) {
            for (CacheRuleProvider cacheRuleProvider : cacheRuleProviders) {
                cacheRuleProvider.markAsNotARule(id);
            }
        }
    }

    /**
     * Call when it is discovered that the cached rule is stale and needs to be re-read.
     *
     * @param name rule name
     * @param uuid rule uuid
     * @return The rule that was invalidated, or null if caching is off or no cached rule was found.
     *
     * @see #definingRule(String, String)
     */
    @Override
    public Rule invalidateRule(String name, String uuid) {
        // Only invalidate when running on the server or when override caching is on
        if (!insideWebAppDetector.isWithinApplicationServer() && !cachingOverrideEnabled) {
            return null;
        }

        // The cached rule must be captured before the providers invalidate it, or it could no
        // longer be returned.
        Rule cachedRule = getCachedRule(uuid);

        for (CacheRuleProvider cacheRuleProvider: cacheRuleProviders) {
            cacheRuleProvider.invalidateRule(name, uuid);
        }

        return cachedRule;
    }

    private Rule getCachedRule(String uuid) {
        for (CacheRuleProvider cacheRuleProvider: cacheRuleProviders) {
            Rule rule = cacheRuleProvider.getRuleByUuid(uuid);
            if (rule != null) {
                return rule;
            }
        }
        return null;
    }

    /**
     * When a rule is being defined the caching system only needs to log the rule as being defined.
     *
     * @param name the name of the rule being defined
     * @param uuid the uuid of the rule being defined
     * @return the {@link DefiningRuleCloseable} that will invalidate any rule with the given name
     *
     * @see #invalidateRule(String name, String uuid)
     */
    @Override
    public DefiningRuleCloseable definingRule(String name, String uuid) {
        // Only put a pending rule in the cache if we're caching
        if (!insideWebAppDetector.isWithinApplicationServer() && !cachingOverrideEnabled) {
            // When caching is off, no pending rule is registered, and a no-op closeable is
            // returned so callers can close the result unconditionally.
            return () -> {};
        }
        CacheRuleProvider.PendingRule pendingRule = new CacheRuleProvider.PendingRule(name, uuid);
        for(CacheRuleProvider cacheRuleProvider : cacheRuleProviders) {
            cacheRuleProvider.definingRule(pendingRule);
        }
        // Waiters blocked in getRuleByUuidWaitForPending re-read the rule by uuid once release()
        // runs. The invalidation therefore has to happen first, or they could read the entry that
        // was cached before the rule was redefined.
        return () -> {
            // Release the pending rule, and call invalidateRule for all the rule providers
            // to make sure the rule isn't WRITTEN over while we're releasing the lock.
            for (CacheRuleProvider ruleProvider : cacheRuleProviders) {
                ruleProvider.invalidateRule(name, uuid);
            }
            pendingRule.release();
        };
    }
    // Update entry in rules cache when a rule changes
    @Override
    public void updateCache(String name, String uuid) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Update cache with rule: " +  name + " with uuid: " + uuid);
        }

        // Invalidating first makes the uuid lookup miss the cache, so the rule is reloaded from
        // the non-cache providers. A previously cached rule then triggers a clear of customer
        // rules before the fresh one is stored.
        final Rule cachedRule = invalidateRule(name, uuid);
        final Rule freshRule = getRuleByUuid(uuid);

        updateCacheForRuleChange(freshRule, cachedRule);
    }

    /**
     * Bulk confirm that cached rules are not stale and update cache with rules that have changes
     *
     * @param names The rule names that have changed
     * @param uuids The rule uuids that have changed
     */
    @Override
    public void updateCache(String[] names, String[] uuids) {
        // Lengths are checked before any entry is touched, so a mismatch updates nothing.
        if (names.length != uuids.length) {
            throw new IllegalArgumentException("Mismatch in length between names [" + names.length +
                    "] and uuids [" + uuids.length + "]");
        }

        final int length = names.length;
        for (int i = 0; i < length; i++) {
            final String name = names[i];
            final String uuid = uuids[i];

            if (LOG.isDebugEnabled()) {
                LOG.debug("Update cache in bulk with rule: " + name + " with uuid: " + uuid);
            }

            final Rule cachedRule = invalidateRule(name, uuid);
            final Rule freshRule = getRuleByUuid(uuid);

            updateCacheForRuleChange(freshRule, cachedRule);
        }
    }

    @Override
    public void updateCacheForRuleChange(Rule rule) {
        if (rule == null) {
            return;
        }

        // This is read before any invalidation, so it holds the rule as it was cached.
        final Rule cachedRule = getCachedRule(rule.getUuid());
        // A constant that equals its cached copy has its value replaced in place. No invalidation
        // happens and customer rules are not cleared.
        if (constantValueUpdated(rule, cachedRule)) {
            return;
        }

        // This passes the pre-invalidation cached rule, so customer rules are cleared only when
        // something was cached before.
        invalidateRule(rule.getName(), rule.getUuid());
        updateCacheForRuleChange(rule, cachedRule);
    }

    /**
     * Updates the value of a cached constant in place when it equals the given constant.
     *
     * @return true if a constant was updated and false if it wasn't
     */
    private boolean constantValueUpdated(Rule rule, Rule cachedRule) {
        if (rule.getType() == RuleType.CONSTANT && rule.equals(cachedRule)) {
            // Unwrap record type values before storing them in the cached constant
            Value value = recordTypeUnwrapper.unwrapRecordTypeValue(rule.getValue());
            cachedRule.setValue(value);
            return true;
        }

        return false;
    }

    /**
     * Stores the fresh rule, clearing customer rules from the cache first if a rule was cached before.
     */
    private void updateCacheForRuleChange(Rule rule, Object cachedValue) {
        // A null cached value fails instanceof, so a rule cached for the first time does not clear
        // customer rules.
        if (cachedValue instanceof Rule) {
            clearLocalForCustomerRuleUpdates();
        }

        setRule(rule);
    }

    @Override
    public boolean isCachedNonConstant(String name, String uuid) {
        for(CacheRuleProvider ruleProvider : cacheRuleProviders) {
            if (ruleProvider.isCachedNonConstant(name, uuid)) {
                return true;
            }
        }
        return false;
    }

    private void clearLocalForCustomerRuleUpdates() {
        LOG.debug("Clearing non-system rules from cache...");
        for (CacheRuleProvider cacheRuleProvider : cacheRuleProviders) {
            cacheRuleProvider.clearLocalForCustomerRuleUpdates();
        }
    }

    @Override
    public void clearForTypeUpdates(boolean includeSystemRules) {
        for (CacheRuleProvider cacheRuleProvider : cacheRuleProviders) {
            cacheRuleProvider.clearForTypeUpdates(includeSystemRules);
        }
    }

    @Override
    public Id getRuleId(String uuid) {
        Id cachedId = getCachedRuleId(uuid);
        if (cachedId != null) {
            return cachedId;
        }

        for (NonCacheRuleProvider nonCacheRuleProvider : nonCacheRuleProviders) {
            Id id = nonCacheRuleProvider.getRuleId(uuid);
            if (id != null) {
                // An id found by a non-cache provider is recorded in every cache provider, so
                // later lookups of this uuid hit the cache.
                for (CacheRuleProvider cacheRuleProvider : cacheRuleProviders) {
                    cacheRuleProvider.setRuleId(uuid, id);
                }
                return id;
            }
        }

        return null;
    }

    @Override
    public Set<Rule> getRulesInBundledAppsFolder(String folderUuid) {
        for (CacheRuleProvider cacheRuleProvider : cacheRuleProviders) {
            Set<Rule> contents = cacheRuleProvider.getBundledAppsFolderContents(folderUuid);
            // Unlike getPluginComponentRules, this returns null rather than an empty set when no
            // provider has contents.
            if(contents != null){
                return contents;
            }
        }
        return null;
    }

    @Override
    public boolean isInBundledAppsOnly(String uuid) {
        for(CacheRuleProvider cacheRuleProvider : cacheRuleProviders) {
            if (cacheRuleProvider.isSystemRuleNotStoredInContent(uuid)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canEvaluateInK(String uuid) {
        for(CacheRuleProvider cacheRuleProvider : cacheRuleProviders) {
            if(cacheRuleProvider.canEvaluateInK(uuid)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Set<String> getAllRules() {
        Set<String> rules = new HashSet<>();
        // Rules from all non-cache providers are merged, and the set removes duplicate entries.
        for (NonCacheRuleProvider ruleProvider : nonCacheRuleProviders) {
            rules.addAll(ruleProvider.getRules());
        }
        return rules;
    }

    @Override
    public void importForTesting(File appsDir) {
        for (CacheRuleProvider cacheRuleProvider : cacheRuleProviders) {
            cacheRuleProvider.importForTesting(appsDir);
        }
    }

    @Override
    public void enableServerCacheVersion(boolean userVersionCache) {
        for (CacheRuleProvider cacheRuleProvider : cacheRuleProviders) {
            cacheRuleProvider.enableServerCacheVersion(userVersionCache);
        }
    }

    @Override
    public List<String> getParentFoldersUuidForRule(Rule rule) {
        for (CacheRuleProvider cacheRuleProvider : cacheRuleProviders) {
            List<String> parentUUIDs = cacheRuleProvider.getParentFoldersUuidForRule(rule);
            // An empty list is treated as not found, and the next provider is tried.
            if (!parentUUIDs.isEmpty()) {
                return parentUUIDs;
            }
        }
        return Collections.emptyList();
    }

    private Id getCachedRuleId(String uuid) {
        // Appian URNs are not looked up in the cache
        if (AppianUrn.isAppianUrn(uuid)) {
            return null;
        }

        for (CacheRuleProvider cacheRuleProvider : cacheRuleProviders) {
            Id cachedId = cacheRuleProvider.getRuleId(uuid);
            if (cachedId != null) {
                return cachedId;
            }
        }

        return null;
    }

    @Override
    public boolean isConsDomainConstantModeSafe() {
        // The override can only force true. While it is false, the interface default decides.
        if (!isConsDomainConstantModeSafe) {
            return RuleRepository.super.isConsDomainConstantModeSafe();
        }
        return true;
    }

    public void overrideIsConsDomainConstantModeSafe(boolean isConsDomainConstantModeSafe) {
        this.isConsDomainConstantModeSafe = isConsDomainConstantModeSafe;
    }
}
