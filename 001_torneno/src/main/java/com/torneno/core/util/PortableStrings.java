package com.torneno.core.util;

/**
 * String checks for code shared by every environment the engine runs in.
 */
public final class PortableStrings {

  private PortableStrings() {
  }

  public static boolean isNullOrEmpty(String string) {
    return string == null || string.isEmpty();
  }
}
