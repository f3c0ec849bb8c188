/*
 * Kinds of rule, each with an integer code and a freeform flag. getRuleType maps a code back to
 * its kind and rejects unknown codes.
 */
package com.torneno.core.expr.rule;

import java.io.Serializable;

public enum RuleType implements Serializable {
  CONSTANT(0,false),
  FREEFORM(1,true),
  DECISION_TABLE(2,false),
  QUERY_RULE(3,true);

  private final int value; // external code
  private boolean freeform;

  RuleType(int value, boolean freeform) {
    this.value = value;
    this.freeform = freeform;
  }

  public int getValue() {
    return value;
  }

  public boolean isFreeform() {
    return freeform;
  }

  public static RuleType getRuleType(int value) {
    switch(value) {
      case 0 : return CONSTANT;
      case 1 : return FREEFORM;
      case 2 : return DECISION_TABLE;
      case 3 : return QUERY_RULE;
    }
    // Codes outside 0 to 3, such as 4 or -1, end here.
    throw new IllegalArgumentException("Cannot obtaine rule type " + value);
  }
}
