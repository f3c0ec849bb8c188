package com.torneno.common;

import java.lang.reflect.Array;
import java.util.Collection;

/**
 * Helpers for arrays and collections.
 */
public final class ArrayUtil {
  private ArrayUtil() {
  }

  /**
   * True for a null or empty collection.
   */
  public static boolean isEmpty(Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

  /**
   * Appends the value to the builder, writing arrays (nested ones too, and arrays of primitives)
   * as [a, b, ...].
   */
  public static void deepToString(Object value, StringBuilder sb) {
    if (value == null || !value.getClass().isArray()) {
      sb.append(value);
      return;
    }
    sb.append('[');
    int length = Array.getLength(value);
    for (int i = 0; i < length; i++) {
      if (i > 0) {
        sb.append(", ");
      }
      deepToString(Array.get(value, i), sb);
    }
    sb.append(']');
  }
}
