/*
 * Storage descriptor for arrays of Type values, exposed as one shared instance whose component
 * storage is StorageType; instance checks, array-of-arrays creation and the default value are all
 * expressed in terms of Type[].
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.Type;

public final class StorageTypeArray extends StorageArray<Type> {
  private static final long serialVersionUID = 1L;
  private static final StorageTypeArray INSTANCE = new StorageTypeArray();

  private StorageTypeArray() {}

  public static StorageTypeArray getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageType getComponentStorage() {
    return StorageType.getInstance();
  }

  @Override
  public Class getStorageClass() {
    return Type[].class;
  }

  @Override
  public boolean isInstance(Object storageValue) {
    return storageValue instanceof Type[];
  }

  @Override
  public Type[][] newArray(int length) {
    return new Type[length][];
  }

  @Override
  public Type[] getDefault() {
    // The default is StorageType's shared empty array, not a new array on each call.
    return StorageType.EMPTY_ARRAY;
  }
}
