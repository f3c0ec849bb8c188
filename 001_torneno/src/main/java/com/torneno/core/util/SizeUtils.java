package com.torneno.core.util;

// Utility class for estimating Java object size. 
public final class SizeUtils {
  private SizeUtils() {}

  /**
   * For "abc": ((6 + 45) / 8) * 8 - 8 = 40. For "" it is 32.
   */
  public static long sizeInBytes(String s) {
    // Java strings use two bytes for each char (UTF-16 encoding). A null string counts as zero bytes.
    return s == null ? 0L : (((s.length() * 2 + 45) / 8) * 8) - 8;
  }
}
