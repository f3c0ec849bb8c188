package com.torneno.core.expr.portable.storage;

/**
 * Array storage for integer ids; each element is written to JSON as an id.
 */
public class StorageIntegerKeyArray extends StorageIntegerArray {
  private static final long serialVersionUID = 1L;
  private static final StorageIntegerKeyArray INSTANCE = new StorageIntegerKeyArray();

  protected StorageIntegerKeyArray() {}

  public static StorageIntegerKeyArray getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageIntegerKey getComponentStorage() {
    return StorageIntegerKey.getInstance();
  }
}
