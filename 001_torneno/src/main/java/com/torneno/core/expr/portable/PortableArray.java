package com.torneno.core.expr.portable;

import java.lang.reflect.Array;

/**
 * Reads and writes the elements of an array of any component type, primitive arrays included.
 */
public final class PortableArray {

  private PortableArray() {
  }

  /**
   * @throws IllegalArgumentException if the object is not an array
   */
  public static int getLength(Object array) {
    return Array.getLength(array);
  }

  /**
   * A primitive element comes back boxed.
   */
  public static Object get(Object array, int index) {
    return Array.get(array, index);
  }

  /**
   * A boxed value is unboxed into a primitive array.
   */
  public static void set(Object array, int index, Object value) {
    Array.set(array, index, value);
  }
}
