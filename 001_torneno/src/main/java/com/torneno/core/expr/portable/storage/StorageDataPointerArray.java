/*
 * Singleton array storage for data pointers that delegates each element to the data pointer
 * storage. newArray creates an outer array of the given size whose rows start as null.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.dataprotocol.DataPointer;

public final class StorageDataPointerArray extends StorageArray<DataPointer> {

  private static final long serialVersionUID = 1L;

  private static final StorageDataPointerArray INSTANCE = new StorageDataPointerArray();

  private StorageDataPointerArray() {
  }

  public static StorageDataPointerArray getInstance() {
    return INSTANCE;
  }

  @Override
  public Class<DataPointer[]> getStorageClass() {
    return DataPointer[].class;
  }

  @Override
  public StorageDataPointer getComponentStorage() {
    return StorageDataPointer.getInstance();
  }

  @Override
  public DataPointer[][] newArray(final int size) {
    return new DataPointer[size][] ;

  }

}
