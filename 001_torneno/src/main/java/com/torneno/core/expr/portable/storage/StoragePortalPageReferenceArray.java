/*
 * Array storage for portal page references, linking PortalPageReference[] values back to
 * StoragePortalPageReference as component storage and creating outer arrays for nested arrays.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.PortalPageReference;

public class StoragePortalPageReferenceArray extends StorageArray<PortalPageReference> {
  private static final StoragePortalPageReferenceArray INSTANCE = new StoragePortalPageReferenceArray();

  public static StoragePortalPageReferenceArray getInstance() {
    return INSTANCE;
  }

  @Override
  public Class<PortalPageReference[]> getStorageClass() {
    return PortalPageReference[].class;
  }

  @Override
  public StorageAtom getComponentStorage() {
    return StoragePortalPageReference.getInstance();
  }

  @Override
  public PortalPageReference[][] newArray(int size) {
    // Only the outer level is allocated; every row starts as null.
    return new PortalPageReference[size][];
  }
}
