/*
 * Array storage for date-time values, with StorageDoubleTimestamp as its component storage;
 * elements of typed-value arrays are read and written by plain index on an Object[].
 */
package com.torneno.core.expr.portable.storage;

public class StorageDoubleTimestampArray extends StorageDoubleArray {
  private static final long serialVersionUID = 1L;

  private static final StorageDoubleTimestampArray INSTANCE = new StorageDoubleTimestampArray();

  protected StorageDoubleTimestampArray() {}

  public static StorageDoubleTimestampArray getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageDoubleTimestamp getComponentStorage() {
    return StorageDoubleTimestamp.getInstance();
  }

  @Override
  public Object elementAtTypedValueStorage(Object array, int index) {
    // The cast to Object[] accepts the Timestamp[] arrays created by the component storage.
    return ((Object[]) array)[index];
  }

  @Override
  public void setElementAtTypedValueStorage(Object array, int index, Object typedValueStorageElement) {
    ((Object[]) array)[index] = typedValueStorageElement;
  }
}
