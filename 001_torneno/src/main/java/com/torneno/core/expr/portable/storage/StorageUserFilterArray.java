/*
 * Array storage for UserFilter values, exposed as one shared instance whose component storage is
 * StorageUserFilter; newArray builds an outer array whose UserFilter[] slots start null.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.UserFilter;

public class StorageUserFilterArray extends StorageLiteralObjectReferenceArray<UserFilter> {
  private static final StorageUserFilterArray INSTANCE = new StorageUserFilterArray();

  public static StorageUserFilterArray getInstance() {
    return INSTANCE;
  }

  @Override
  public Class<UserFilter[]> getStorageClass() {
    return UserFilter[].class;
  }

  @Override
  public StorageAtom getComponentStorage() {
    return StorageUserFilter.getInstance();
  }

  @Override
  public UserFilter[][] newArray(int length) {
    return new UserFilter[length][];
  }
}
