package com.torneno.type.value;

/**
 * A read-only view of a value that can be walked by field name.
 *
 * @param <T> the class of the values it views
 */
public interface Facade<T> {

  /**
   * The view of the field of that name; a view of nothing when this value is null or has no such
   * field.
   */
  Facade<T> valAt(String fieldName);

  /**
   * The viewed value, or null.
   */
  T value();
}
