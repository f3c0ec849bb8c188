/*
 * Array storage for arrays of byte arrays, pointing to StoragePrimitiveByteArray as component
 * storage and defaulting to its shared empty byte[][].
 */
package com.torneno.core.expr.portable.storage;

public final class StoragePrimitiveByteArrayArray extends StorageArray<byte[]> {
  private static final long serialVersionUID = 1L;
  private static final StoragePrimitiveByteArrayArray INSTANCE = new StoragePrimitiveByteArrayArray();

  private StoragePrimitiveByteArrayArray() {
  }

  public static StoragePrimitiveByteArrayArray getInstance() {
    return INSTANCE;
  }

  @Override
  public StoragePrimitiveByteArray getComponentStorage() {
    return StoragePrimitiveByteArray.getInstance();
  }

  @Override
  public Class getStorageClass() {
    return byte[][].class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof byte[][];
  }

  @Override
  public byte[][][] newArray(int size) {
    // Only the outer level is allocated and inner entries start null; the size is not checked, so
    // a negative size throws.
    return new byte[size][][];
  }

  @Override
  public byte[][] getDefault() {
    // The default is the shared zero-length array, so callers get the same instance on every call.
    return StoragePrimitiveByteArray.EMPTY_ARRAY;
  }
}
