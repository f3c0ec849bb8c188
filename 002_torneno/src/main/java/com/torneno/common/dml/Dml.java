package com.torneno.common.dml;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;

/**
 * Array operations: making, copying, cutting, joining and searching arrays.
 */
public final class Dml {

  /** The empty list of strings. */
  public static final String[] ELS = new String[0];

  /** The empty list of objects. */
  public static final Object[] ELO = new Object[0];

  private Dml() {
  }

  /**
   * A new array of the given length and component type, every element null (or zero).
   */
  @SuppressWarnings("unchecked")
  public static <T> T[] take(int length, Class<T> componentType) {
    return (T[]) Array.newInstance(componentType, length);
  }

  /**
   * Copies the elements of the source into the target, as many as both hold.
   */
  public static void copy(Object[] source, Object[] target) {
    System.arraycopy(source, 0, target, 0, Math.min(source.length, target.length));
  }

  /**
   * The array without its first count elements; empty when it has no more.
   */
  public static <T> T[] drop(int count, T[] array) {
    return Arrays.copyOfRange(array, Math.min(count, array.length), array.length);
  }

  /**
   * The elements of the first array followed by those of the second, in an array of the first's
   * type.
   */
  public static <T> T[] join(T[] first, T[] second) {
    T[] joined = Arrays.copyOf(first, first.length + second.length);
    System.arraycopy(second, 0, joined, first.length, second.length);
    return joined;
  }

  /**
   * Whether the array holds an element equal to the value.
   */
  public static boolean in(Object value, Object[] array) {
    for (Object element : array) {
      if (Objects.equals(value, element)) {
        return true;
      }
    }
    return false;
  }

  public static int max(int a, int b) {
    return Math.max(a, b);
  }
}
