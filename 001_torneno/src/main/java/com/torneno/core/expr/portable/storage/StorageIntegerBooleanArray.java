package com.torneno.core.expr.portable.storage;

/**
 * Array storage for booleans stored as integers; each element reads and writes as a boolean.
 */
public class StorageIntegerBooleanArray extends StorageIntegerArray {
  private static final long serialVersionUID = 1L;
  private static final StorageIntegerBooleanArray INSTANCE = new StorageIntegerBooleanArray();

  protected StorageIntegerBooleanArray() {}

  public static StorageIntegerBooleanArray getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageIntegerBoolean getComponentStorage() {
    return StorageIntegerBoolean.getInstance();
  }
}
