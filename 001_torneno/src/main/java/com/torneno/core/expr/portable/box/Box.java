package com.torneno.core.expr.portable.box;

import java.util.NoSuchElementException;

/**
 * The result of reading a key: either nothing stored (empty), a stored null, or a stored value.
 */
public final class Box<T> {
  private static final Box<?> EMPTY = new Box<>(null, false);
  private static final Box<?> NULL = new Box<>(null, true);

  private final T value;
  private final boolean present;

  private Box(T value, boolean present) {
    this.value = value;
    this.present = present;
  }

  /**
   * A box for a stored value, which may be null.
   */
  @SuppressWarnings("unchecked")
  public static <T> Box<T> of(T value) {
    return value == null ? (Box<T>) NULL : new Box<>(value, true);
  }

  /**
   * A box for a key that holds nothing.
   */
  @SuppressWarnings("unchecked")
  public static <T> Box<T> empty() {
    return (Box<T>) EMPTY;
  }

  /**
   * @return true when nothing is stored
   */
  public boolean isEmpty() {
    return !present;
  }

  /**
   * @return true when a null is stored
   */
  public boolean isNull() {
    return present && value == null;
  }

  public boolean isNullOrEmpty() {
    return value == null;
  }

  /**
   * @return the stored value, null when the box is empty or holds null
   */
  public T open() {
    return value;
  }

  /**
   * @return the stored value; throws when the box is empty or holds null
   */
  public T openNonNullable() {
    if (value == null) {
      throw new NoSuchElementException(present ? "Box holds null" : "Box is empty");
    }
    return value;
  }

  public T openOrElse(T other) {
    return value == null ? other : value;
  }

  @Override
  public String toString() {
    return present ? "Box[" + value + "]" : "Box[]";
  }
}
