/*
 * Array storage for user ids held as String[], exposed as one shared instance whose component
 * storage is StorageUserId. Its default is StorageUserId's shared empty array. newArray returns an
 * outer array whose String[] slots start null.
 */
package com.torneno.core.expr.portable.storage;

/**
 * @deprecated UserId is deprecated.
 */
@Deprecated
public final class StorageUserIdArray extends StorageStringArray {
  private static final long serialVersionUID = 1L;
  private static final StorageUserIdArray INSTANCE = new StorageUserIdArray();

  private StorageUserIdArray() {}

  public static StorageUserIdArray getInstance() {
    return INSTANCE;
  }
  
  @Override
  public StorageUserId getComponentStorage() {
    return StorageUserId.getInstance();
  }
  
  @Override
  public Class getStorageClass() {
    return String[].class;
  }
  
  @Override
  public boolean isInstance(Object storageValue) {
    return storageValue instanceof String[];
  }

  @Override
  public String[][] newArray(int length) {
    return new String[length][];
  }

  @Override
  public String[] getDefault() {
    return StorageUserId.EMPTY_ARRAY;
  }

}
