/*
 * Singleton storage for Id[] values. It points back to StorageId as its component storage, and its
 * default is StorageId's shared zero-length array.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.Id;

public final class StorageIdArray
    extends StorageArray<Id> {
  private static final long serialVersionUID = 1L;
  
  // Singleton
  private static final StorageIdArray INSTANCE = new StorageIdArray();
  public static StorageIdArray getInstance() { return INSTANCE; }
  private StorageIdArray() { }

  @Override
  public StorageId getComponentStorage() {
    return StorageId.getInstance();
  }

  @SuppressWarnings("rawtypes")
  @Override
  public Class getStorageClass() {
    return Id[].class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof Id[];
  }

  @Override
  public Id[][] newArray(int size) {
    // Only the outer array is allocated, and its slots start as null.
    return new Id[size][];
  }

  @Override
  public Id[] getDefault() {
    return StorageId.EMPTY_ARRAY;
  }
}
