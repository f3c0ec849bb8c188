package com.torneno.core.expr.portable.storage;

/**
 * Array storage for passwords, so that the elements keep the password type.
 */
public class StorageStringPasswordArray extends StorageStringArray {
  private static final long serialVersionUID = 1L;
  private static final StorageStringPasswordArray INSTANCE = new StorageStringPasswordArray();

  protected StorageStringPasswordArray() {}

  public static StorageStringPasswordArray getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageStringPassword getComponentStorage() {
    return StorageStringPassword.getInstance();
  }
}
