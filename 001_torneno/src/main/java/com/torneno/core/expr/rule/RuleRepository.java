package com.torneno.core.expr.rule;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.environment.EvaluatorFeatureTogglesProvider;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * Stores rules and looks them up by Id, uuid or content id, and controls the rule cache.
 */
public interface RuleRepository {

  Rule setRule(Rule rule);

  Rule setRule(Rule rule, boolean cacheSubLambdas);

  void setFolder(String uuid, String folderUuid);

  //returns true on successful reload, and false on a failed attempt to reload
  boolean unsafeReloadSystemRule(String uuid, String ruleName, Consumer<Exception> onException);

  void removeRule(Id id);

  Rule getRuleById(Id id);

  Rule getRuleById(Id id, boolean ignorePluginLookups);

  /**
   * A null id is never supported. When the toggle is on, any domain is accepted. Otherwise only
   * the listed domains pass, so LOCAL is rejected. The provider must be non-null whenever id is
   * non-null.
   */
  default boolean isInSupportedDomain(Id id, EvaluatorFeatureTogglesProvider evaluatorFeatureTogglesProvider) {
    if (id == null) {
      return false;
    }
    boolean acceptInvalidDomainForRuleProjection = evaluatorFeatureTogglesProvider.getFeatureToggles().acceptInvalidDomainForRuleProjection();
    if (acceptInvalidDomainForRuleProjection) {
      return true;
    }
    return Domain.isOneOf(id.getDomain(), Domain.DEFAULT, Domain.FN, Domain.CONS, Domain.RULE, Domain.SYS);
  }

  Rule getRuleByUuid(String uuid);

  /**
   * The rule of the uuid in the current evaluation environment's repository.
   */
  static Rule getRuleByUUID(String uuid) {
    return EvaluationEnvironment.getRuleRepository().getRuleByUuid(uuid);
  }

  /**
   * The designer rule (rule!name) of the name, which must already be lowercased, in the current
   * evaluation environment's repository.
   */
  static Rule getRuleByFoldedName(String foldedName) {
    return EvaluationEnvironment.getRuleRepository().getRuleById(new Id(Domain.RULE, foldedName));
  }

  /**
   * The system rule (a!name) of the name, which must already be lowercased, in the current
   * evaluation environment's repository.
   */
  static Rule getSysRuleByFoldedName(String foldedName) {
    return EvaluationEnvironment.getRuleRepository().getRuleById(new Id(Domain.SYS, foldedName));
  }

  /**
   * The default ignores retryLimit, timeout and timeoutUnit and does a plain lookup, so it never
   * throws TimeoutException.
   */
  default Rule getRuleByUuidWaitForPending(String uuid, int retryLimit, long timeout, TimeUnit timeoutUnit) throws TimeoutException {
      return getRuleByUuid(uuid);
  }

  Rule getRuleByContentId(Long contentId);

  Set<PluginComponentRule> getPluginComponentRules();

  void clearPluginComponentRules();

  void clear();

  void clearForTypeUpdates(boolean containsCreatorChangingRule);

  void printPerformance();

  void enableOverrideCaching(boolean runWithCache);

  void forceInvalidateRuleInCache();

  void disableForceInvalidateRuleInCache();

  void markAsNotARule(Id id);

  Rule invalidateRule(String uuid, String name);

  /**
   * Returns an AutoCloseable telling the cache we are in the process of defining a new rule.
   */
  public DefiningRuleCloseable definingRule(String uuid, String name);

  void updateCacheForRuleChange(Rule rule);

  void updateCache(String uuid, String name);

  void updateCache(String[] uuid, String[] name);

  boolean isCachedNonConstant(String uuid, String name);

  void ensurePrecedentRulesAreCached(Collection<Long> childRuleUuids);

  Id getRuleId(String uuid);

  Set<Rule> getRulesInBundledAppsFolder(String folderPath);

  default boolean isMockedRule(String uuid) {
    return false;
  }

  boolean isInBundledAppsOnly(String uuid);

  boolean canEvaluateInK(String uuid);

  /**
   * Returns all rules known to this repository; empty by default.
   *
   * @return {@link Set} of rules in the app definition.
   */
  default Set<String> getAllRules() {
    // Returns a new mutable set on each call, so callers may modify it.
    return new HashSet<>();
  }

  /**
   * Imports the rules in the given file for testing.
   * @param file file of the desired rules.
   */
  void importForTesting(File file);

  /**
   * Whether turning off the constants mode for the cons domain is safe.
   */
  default boolean isConsDomainConstantModeSafe() {
    return false;
  }

  default public List<String> getParentFoldersUuidForRule(Rule rule) {
    // The raw EMPTY_LIST is immutable; adding to the result throws UnsupportedOperationException.
    return Collections.EMPTY_LIST;
  }

  void enableServerCacheVersion(boolean enableCache);

  //Auto closeables without checked exceptions
  interface DefiningRuleCloseable extends AutoCloseable {
    /**
     * Narrows close to throw no checked exception, so try-with-resources needs no catch block.
     */
    @Override
    void close();
  }
}
