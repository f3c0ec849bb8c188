package com.torneno.core.expr.portable.storage;

/**
 * Array storage for string ids; each element is written to JSON as an id.
 */
public class StorageStringKeyArray extends StorageStringArray {
  private static final long serialVersionUID = 1L;
  private static final StorageStringKeyArray INSTANCE = new StorageStringKeyArray();

  protected StorageStringKeyArray() {}

  public static StorageStringKeyArray getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageStringKey getComponentStorage() {
    return StorageStringKey.getInstance();
  }
}
