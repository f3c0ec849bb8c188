package com.torneno.core.expr.tree.match;

/**
 * How a case of a match is tested: by comparing the value to the case's value, or by evaluating
 * the case's condition.
 */
public enum MatchCaseType {
  VALUE_EQUALITY,
  BOOLEAN_CONDITION
}
