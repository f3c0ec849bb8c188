/*
 * Enumerates the rule kinds, each with a stored integer code and two flags, and converts codes
 * back to kinds. Only CONSTANT is not freeform, and only DECISION requires keywords.
 */
package com.torneno.core.expr.rule;

import java.io.Serializable;

public enum RuleType implements Serializable {
  CONSTANT(0, false, false),

  FREEFORM(1, true, false),

  QUERY_RULE(3, true, false),

  DECISION(4, true, true),

  OUTBOUND_INTEGRATION(5, true, false),

  INTERFACE(6, true, false);

  private final int value;

  private final boolean freeform;
  private final boolean requiresKeywords;

  private RuleType(int value, boolean freeform, boolean requiresKeywords) {
    this.value = value;
    this.freeform = freeform;
    this.requiresKeywords = requiresKeywords;
  }

  public int getValue() {
    return value;
  }

  /**
   * Whether or not functions of this type are freeform.
   */
  public boolean isFreeform() {
    return freeform;
  }

  /**
   * Whether or not functions of this type require keyword support.
   */
  public boolean requiresKeywords() {
    return requiresKeywords;
  }

  /**
   * Maps a stored code back to its kind; 2 and any code outside 0, 1 and 3 to 6 throw
   * IllegalArgumentException.
   */
  public static RuleType getRuleType(int value) {
    switch (value) {
      case 0:
        return CONSTANT;
      case 1:
        return FREEFORM;
      case 3:
        return QUERY_RULE;
      case 4:
        return DECISION;
      case 5:
        return OUTBOUND_INTEGRATION;
      case 6:
        return INTERFACE;
    }

    throw new IllegalArgumentException("Cannot obtain rule type " + value);
  }

  /**
   * Only INTERFACE maps to "interface"; every other kind, and null, maps to "legacy".
   */
  public static String getPreferredEditorByType(RuleType ruleType) {
      return ruleType != null && ruleType.equals(INTERFACE) ? "interface" : "legacy";
  }

  /**
   * Converts the code first, so an unknown code such as 2 throws instead of returning "legacy".
   */
  public static String getPreferredEditorByType(Integer subtype) {
      return getPreferredEditorByType(getRuleType(subtype));
  }
}
