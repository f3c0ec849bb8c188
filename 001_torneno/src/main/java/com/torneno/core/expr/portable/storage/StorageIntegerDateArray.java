/*
 * Array storage for day-number dates whose typed form is an array of Date objects, with
 * StorageIntegerDate as its component storage.
 */
package com.torneno.core.expr.portable.storage;

import java.util.Date;

public class StorageIntegerDateArray extends StorageIntegerArray {
  private static final long serialVersionUID = 1L;
  private static final StorageIntegerDateArray INSTANCE = new StorageIntegerDateArray();

  protected StorageIntegerDateArray() {}

  public static StorageIntegerDateArray getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageIntegerDate getComponentStorage() {
    return StorageIntegerDate.getInstance();
  }

  @Override
  public Date elementAtTypedValueStorage(Object array, int index) {
    // The cast to java.util.Date also accepts the java.sql.Date elements that StorageIntegerDate
    // stores, since that class extends it.
    return (Date)(((Object[]) array)[index]);
  }

  @Override
  public void setElementAtTypedValueStorage(Object array, int index, Object typedValueStorageElement) {
    ((Object[]) array)[index] = typedValueStorageElement;
  }
}
