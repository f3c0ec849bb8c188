/*
 * Looks up the built-in function id that stands in for one of three system rule uuids. The map is
 * filled once, when the class loads. transform only reads it afterwards.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.fn.info.IsNotNullOrEmpty;
import com.torneno.core.expr.fn.info.IsNullOrEmpty;
import com.torneno.core.expr.tree.RefreshVariable;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a rule uuid to its equivalent built in function id.
 *
 */
public final class RuleUuidToFunctionIdTransformer {
  private static final Map<String, Id> systemRuleUUIDsToBuiltInIds = new HashMap<>();

  static {
    systemRuleUUIDsToBuiltInIds.put("SYSTEM_SYSRULES_isNullOrEmpty", IsNullOrEmpty.FN_ID);
    systemRuleUUIDsToBuiltInIds.put("SYSTEM_SYSRULES_isNotNullOrEmpty", IsNotNullOrEmpty.FN_ID);
    systemRuleUUIDsToBuiltInIds.put("SYSTEM_SYSRULES_refreshVariable", RefreshVariable.FN_ID);
  }

  private RuleUuidToFunctionIdTransformer() {
  }

  /**
   * Returns null for any uuid that is not one of the three keys, so callers must treat null as "no
   * built-in equivalent".
   */
  public static Id transform(String ruleUuid) {
    return systemRuleUUIDsToBuiltInIds.get(ruleUuid);
  }
}
