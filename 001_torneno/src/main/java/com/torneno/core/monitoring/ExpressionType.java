/*
 * Fixed set of four expression kinds, each carrying a display label that toString returns in place
 * of the constant name.
 */
package com.torneno.core.monitoring;

/**
 * Enumeration of expression types that get logged for monitoring
 */
public enum ExpressionType {
  APPIAN_FUNCTION("Appian Function"),
  FUNCTION("Function"),
  RULE("Rule"),
  SMART_SERVICE("Smart Service");

  private final String label;

  ExpressionType(String label) {
    if (label == null) {
      throw new NullPointerException();
    }
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  @Override
  public String toString() {
    return label;
  }
}
