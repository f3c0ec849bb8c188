/*
 * Array storage paired with StorageAsyncValue. Like its component, it matches no object in
 * isInstance, and creating an array throws AsyncValueSignal; its storage class is Object[].
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.exceptions.AsyncValueSignal;

public final class StorageAsyncValueArray extends StorageArray<Object> {
  private static final long serialVersionUID = 1L;

  private final static StorageAsyncValueArray INSTANCE = new StorageAsyncValueArray();

  private StorageAsyncValueArray() {
  }

  public static StorageAsyncValueArray getInstance() {
    return INSTANCE;
  }

  @Override
  public Class<Object[]> getStorageClass() {
    return Object[].class;
  }

  @Override
  public StorageAsyncValue getComponentStorage() {
    return StorageAsyncValue.getInstance();
  }

  @Override
  public boolean isInstance(Object o) {
    return false;
  }

  @Override
  public Object[][] newArray(int size) {
    throw new AsyncValueSignal();
  }
}
