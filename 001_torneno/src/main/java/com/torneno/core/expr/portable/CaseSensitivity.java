package com.torneno.core.expr.portable;

/**
 * Whether a comparison of keys tells upper and lower case apart.
 */
public enum CaseSensitivity {
  CASE_SENSITIVE(true),
  CASE_INSENSITIVE(false);

  private final boolean caseSensitive;

  CaseSensitivity(boolean caseSensitive) {
    this.caseSensitive = caseSensitive;
  }

  public boolean isCaseSensitive() {
    return caseSensitive;
  }
}
