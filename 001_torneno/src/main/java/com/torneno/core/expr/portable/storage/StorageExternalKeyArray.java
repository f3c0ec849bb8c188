/*
 * Array storage for ExternalKey arrays, with StorageExternalKey as the storage for its elements.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.ExternalKey;

public final class StorageExternalKeyArray extends StorageArray<ExternalKey> {
  private static final long serialVersionUID = 1L;
  private static final StorageExternalKeyArray INSTANCE = new StorageExternalKeyArray();

  private StorageExternalKeyArray() {}

  public static StorageExternalKeyArray getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageExternalKey getComponentStorage() {
    return StorageExternalKey.getInstance();
  }

  @Override
  public Class getStorageClass() {
    return ExternalKey[].class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof ExternalKey[];
  }

  @Override
  public ExternalKey[][] newArray(int size) {
    // Only the outer dimension is allocated, and each inner ExternalKey array starts null.
    return new ExternalKey[size][];
  }

  @Override
  public ExternalKey[] getDefault() {
    // The default is the component's shared empty array rather than null, so callers get a
    // zero-length array.
    return StorageExternalKey.EMPTY_ARRAY;
  }
}
