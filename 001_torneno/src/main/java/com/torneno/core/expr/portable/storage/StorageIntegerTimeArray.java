/*
 * Array storage for millisecond times whose typed form is an array of Time objects, with
 * StorageIntegerTime as its component storage.
 */
package com.torneno.core.expr.portable.storage;

import java.util.Date;

public class StorageIntegerTimeArray extends StorageIntegerArray {
  private static final long serialVersionUID = 1L;
  private static final StorageIntegerTimeArray INSTANCE = new StorageIntegerTimeArray();

  protected StorageIntegerTimeArray() {}

  public static StorageIntegerTimeArray getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageIntegerTime getComponentStorage() {
    return StorageIntegerTime.getInstance();
  }

  @Override
  public Date elementAtTypedValueStorage(Object array, int index) {
    // The java.util.Date cast accepts the java.sql.Time elements that StorageIntegerTime creates,
    // since Time extends Date.
    return (Date)(((Object[]) array)[index]);
  }

  @Override
  public void setElementAtTypedValueStorage(Object array, int index, Object typedValueStorageElement) {
    ((Object[]) array)[index] = typedValueStorageElement;
  }
}
