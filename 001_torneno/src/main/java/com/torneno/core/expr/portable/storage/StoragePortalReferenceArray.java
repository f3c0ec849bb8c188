/*
 * Array storage for portal references, pointing back to StoragePortalReference as component
 * storage and allocating outer arrays for nested PortalReference arrays.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.PortalReference;

public class StoragePortalReferenceArray extends StorageArray<PortalReference> {
  private static final StoragePortalReferenceArray INSTANCE = new StoragePortalReferenceArray();

  public static StoragePortalReferenceArray getInstance() {
    return INSTANCE;
  }

  @Override
  public Class<PortalReference[]> getStorageClass() {
    return PortalReference[].class;
  }

  @Override
  public StorageAtom getComponentStorage() {
    return StoragePortalReference.getInstance();
  }

  @Override
  public PortalReference[][] newArray(int size) {
    // Rows are left null; only the outer array is created.
    return new PortalReference[size][];
  }
}
