package com.torneno.core.expr.portable.string;

/**
 * Checks on strings that may be null.
 */
public final class Strings {

  private Strings() {
  }

  public static boolean isNullOrEmpty(String string) {
    return string == null || string.isEmpty();
  }

  /**
   * True for null, the empty string and a string of whitespace only.
   */
  public static boolean isBlank(String string) {
    return string == null || string.trim().isEmpty();
  }
}
