/*
 * Remembers ids that were marked as not a rule and answers later id lookups for them with
 * NOT_A_RULE, so callers can skip reloading. Entries sit in one static concurrent set shared by
 * every instance. Keys are the folded uuid when Id.foldedUuidForSystemRule returns one, and the
 * id's key otherwise. Each clear variant empties the whole set, while invalidateRule and
 * supportsRule drop single entries.
 */
package com.torneno.environments.minimal;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.rule.Rule;
import com.torneno.environments.core.AbstractCachedRuleProvider;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Short circuit loadRule calls for rules we have loaded and don't know anything about (not system functions).
 */
public class UnknownRuleFilter extends AbstractCachedRuleProvider {
  /**
   * Static, so entries outlive any one instance until they are cleared or removed.
   */
  private static final Set<String> UNKNOWN_RULES = ConcurrentHashMap.newKeySet();

  @Override
  public Rule getRuleById(Id id) {
    // A null id or key returns null without consulting the set.
    if (id == null || id.getKey() == null) {
      return null;
    }
    String foldedUuid = Id.foldedUuidForSystemRule(id);
    if (foldedUuid != null) {
      return UNKNOWN_RULES.contains(foldedUuid) ? NOT_A_RULE : null;
    }
    return UNKNOWN_RULES.contains(id.getKey()) ? NOT_A_RULE : null;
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
  public Id getRuleId(String uuid) {
    return null;
  }

  @Override
  public void clear() {
    UNKNOWN_RULES.clear();
  }

  @Override
  public void clearLocalForCustomerRuleUpdates() {
    UNKNOWN_RULES.clear();
  }

  @Override
  public void clearForTypeUpdates(boolean includeSystemRules) {
    UNKNOWN_RULES.clear();
  }

  @Override
  public void markAsNotARule(Id id) {
    // Must choose the same key as getRuleById, or marked ids would never be found.
    String foldedUuid = Id.foldedUuidForSystemRule(id);
    if (foldedUuid != null) {
      UNKNOWN_RULES.add(foldedUuid);
    } else {
      UNKNOWN_RULES.add(id.getKey());
    }
  }

  @Override
  public void invalidateRule(String name, String uuid) {
    if (name != null) {
      // The name is removed lowercased and also in its folded-uuid form when it yields one,
      // matching either key markAsNotARule may have used.
      UNKNOWN_RULES.remove(name.toLowerCase());
      String foldedUuid = Id.foldedUuidForSystemRule(new Id(name));
      if (foldedUuid != null) {
        UNKNOWN_RULES.remove(foldedUuid);
      }
    }
    if (uuid != null) {
      UNKNOWN_RULES.remove(uuid.toLowerCase());
    }
  }

  @Override
  public boolean supportsRule(Rule rule) {
    Id id = rule.getId();
    String foldedUuid = Id.foldedUuidForSystemRule(id);
    if (foldedUuid != null) {
      UNKNOWN_RULES.remove(foldedUuid);
    } else {
      UNKNOWN_RULES.remove(id.getKey());
    }
    // The answer is always false; the only effect is forgetting this rule's entry, so lookups for
    // it stop returning NOT_A_RULE.
    return false;
  }
}
