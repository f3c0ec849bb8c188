package com.torneno.core.data;

/**
 * Access to the fields of a structured value in their storage form, by position.
 */
public interface StorageFieldAddressable<T> extends Cloneable {

  /**
   * @param index a field position, from 0
   * @return the field's value in storage form
   */
  T getAtIndex(int index);

  /**
   * @return the fields' values in storage form, in field order
   */
  T[] getFieldStorageValuesAsArray();

  StorageFieldAddressable<T> clone();
}
