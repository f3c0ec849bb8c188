package com.torneno.core.expr.rule;

import com.torneno.core.services.CoreAccessDesign;
import com.torneno.core.services.Services;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helper used to lookup rules.
 * Keeps a local cache of which names are known rules, to reduce
 * the number of lookups when evaluating expressions.
 */
public class Repository {

  public enum RuleType {
      CONSTANT(0, false)
    , FREEFORM(1, true)
    , DECISION_TABLE(2, false)
    , QUERY_RULE(3, true)
    ;
    private int value;
    private boolean freeform;

    RuleType(int value, boolean freeform) {
      this.value = value;
      this.freeform = freeform;
    }

    public int getValue() {
      return this.value;
    }

    public boolean isFreeform() {
      return this.freeform;
    }
  }

  static private CoreAccessDesign cad;
  /**
   * Cache of names. A name known to be a rule maps to true,
   * a name known not to be a rule maps to false, and an
   * unknown name has no entry.
   */
  static private Map<String, Boolean> names = new HashMap<String, Boolean>();

  static public void setRule(String nameLower, boolean isRule) {
    names.put(nameLower, isRule);
  }

  /**
   * The name is looked up unchanged, so callers must pass it lowercased; null means the name is
   * not yet known.
   */
  static public Boolean isRule(String name) {
    return names.get(name);
  }

  static public void removeRule(String nameLower) {
    names.remove(nameLower);
  }

  static public void clear() {
    names.clear();
  }

  static public Rule getRuleByUUID(String uuid) {
    return getCoreAccessDesign().getRuleByUuid(uuid);
  }

  static public Rule getRuleByName(String name) {
    name = name.toLowerCase(); // force to lowercase
    Boolean isRule = names.get(name);

    // A cached false skips the service call; a cached true still fetches the rule, because only
    // names are cached, not rules.
    if (isRule != null && !isRule.booleanValue()) { // if it exists and it is known not to be a rule
      return null;
    }

    Rule rule = getCoreAccessDesign().getRuleByName(name, false);

    // A miss is cached as false even when the name was previously cached as true.
    if (rule == null) {
      names.put(name, Boolean.FALSE);
    } else {
      if (isRule == null) {
        names.put(name, Boolean.TRUE);
      }
    }

    return rule;
  }

  /**
   * Created on first use with the administrator service context and reused for every later lookup.
   */
  static private CoreAccessDesign getCoreAccessDesign() {
    if (cad == null) {
      ServiceContext sc = ServiceLocator.getAdministratorServiceContext();
      cad = Services.getCoreAccessDesign(sc);
    }

    return cad;
  }

}
