package com.torneno.core.expr.portable.environment;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.rule.PluginComponentRule;
import com.torneno.core.expr.rule.Rule;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * A cache for rules that allows for updates and removals.
 */
public interface CacheRuleProvider extends RuleProvider {
  /**
   * These are shared marker instances built with no fields set.
   */
  Rule NOT_A_RULE = new Rule.RuleBuilder().build();
  Rule FUNCTION = new Rule.RuleBuilder().build();

  void setRule(Rule rule, boolean canAccess);

  default void setFolder(final String folderUuid, final String parentUuid) {}

  void removeRule(Id ruleId);

  default void clear() {}

  default Collection<Long> getCachedRuleIds() {
    // Collections.EMPTY_SET is immutable, so callers cannot add to the default.
    return Collections.EMPTY_SET;
  }

  default Set<PluginComponentRule> getPluginComponentRules() {
    // The default returns null rather than an empty set, so callers must check for it.
    return null;
  }

  /**
   * Specifies that a given Id cannot be a rule.
   *
   * @param id the id which is not a rule.
   */
  default void markAsNotARule(Id id) {}

  /**
   * Removes the rule from the cache.
   *
   * @param name rule name
   * @param uuid rule uuid
   */
  default void invalidateRule(String name, String uuid) {}

  /**
   * Insert a placeholder for a rule which is still being defined so that we have something
   * that we can wait on.
   *
   * @param pendingRule A placeholder for a rule which is still being defined.
   */
  default void definingRule(PendingRule pendingRule) {}

  /**
   * @param name rule name
   * @param uuid rule uuid
   * @return true if the given rule is cached as a non-constant rule
   */
  default boolean isCachedNonConstant(String name, String uuid) {
    return false;
  }

  default void clearLocalForCustomerRuleUpdates() {}

  default void clearForTypeUpdates(boolean includeSystemRules) {}

  default void setRuleId(String uuid, Id id) {}

  boolean supportsRule(Rule rule);

  /**
   * Force a system rule to be reloaded.
   *
   * @param uuid
   *          The uuid of the system rule.
   * @param xml
   *          The XML for the system rule
   * @param parseExceptionCallback
   *          A consumer that should be called for any exception that occurs
   *          while reloading the rule.
   * @return true if the system rule was reloaded
   */
  default boolean unsafeReloadSystemRule(String uuid, String xml,
      Consumer<Exception> parseExceptionCallback) {
    return false;
  }

  default void enableServerCacheVersion(boolean userVersionCache) {}

  default Set<Rule> getBundledAppsFolderContents(String uuid) {
    return null;
  }

  /**
   * @param uuid of the rule to check
   * @return true if the system rule is not stored in content.
   */
  default boolean isSystemRuleNotStoredInContent(String uuid) {
    return false;
  }

  default void importForTesting(File appsDir) {}

  default boolean canEvaluateInK(String uuid) {
    return false;
  }

  default List<String> getParentFoldersUuidForRule(Rule rule) {
    return Collections.EMPTY_LIST;
  }

  /**
   * A placeholder that waiters block on until release() is called. The latch starts at 1 and opens
   * once, permanently.
   */
  final class PendingRule extends Rule {
    private static final Rule.RuleBuilder RULE_BUILDER = new Rule.RuleBuilder();
    /**
     * The latch is not serialized. readResolve builds a new PendingRule whose latch is unreleased
     * again.
     */
    @SuppressFBWarnings("SE_BAD_FIELD")
    private final CountDownLatch latch = new CountDownLatch(1);

    public PendingRule(String name, String uuid) {
      super(new Rule.RuleBuilder()
        .setName(name)
        .setUuid(uuid));
    }

    private Object readResolve() throws ObjectStreamException {
      return new PendingRule(getName(), getUuid());
    }

    @Override
    public boolean equals(Object that) {
      // Equality and hash come from Rule alone, so the latch plays no part in either.
      return super.equals(that);
    }

    @Override
    public int hashCode() {
      return super.hashCode();
    }

    void release() {
      this.latch.countDown();
    }

    /**
     * Makes up to tryCount waits of up to timeout each, so the total wait is at most tryCount *
     * timeout. An interrupt uses up one attempt. A tryCount of 0 or less throws at once.
     */
    void await(int tryCount, long timeout, TimeUnit timeUnit) throws TimeoutException {
      for (int tryNum = 0; tryNum < tryCount; tryNum++) {
        try {
          boolean success = this.latch.await(timeout, timeUnit);
          if (!success) {
            continue;
          }
          return;
        } catch (InterruptedException ie) {
          // didn't succeed, but it was interrupted, so go ahead and retry
        }
      }
      throw new TimeoutException();
    }

  }
}
