package com.appian.core.base;

/**
 * Stands in for the maker's assumption helper (com.appian.core.base.Assume): checks a condition
 * the code relies on and throws IllegalStateException with the formatted message when it fails.
 */
public final class Assume {

  private Assume() {
  }

  public static void that(boolean condition) {
    if (!condition) {
      throw new IllegalStateException("Assumption failed");
    }
  }

  public static void that(boolean condition, String message, Object... args) {
    if (!condition) {
      throw new IllegalStateException(args.length == 0 ? message : String.format(message, args));
    }
  }

  public static <T> T notNull(T reference, String message, Object... args) {
    if (reference == null) {
      throw new IllegalStateException(args.length == 0 ? message : String.format(message, args));
    }
    return reference;
  }
}
