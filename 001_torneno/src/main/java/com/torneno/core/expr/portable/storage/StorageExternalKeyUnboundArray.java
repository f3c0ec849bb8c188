/*
 * Array storage for ExternalKeyUnbound arrays, with StorageExternalKeyUnbound as its component
 * storage.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.ExternalKeyUnbound;

public final class StorageExternalKeyUnboundArray extends StorageArray<ExternalKeyUnbound> {
  private static final long serialVersionUID = 1L;
  private static final StorageExternalKeyUnboundArray INSTANCE = new StorageExternalKeyUnboundArray();

  private StorageExternalKeyUnboundArray() {}

  public static StorageExternalKeyUnboundArray getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageExternalKeyUnbound getComponentStorage() {
    return StorageExternalKeyUnbound.getInstance();
  }

  @Override
  public Class getStorageClass() {
    return ExternalKeyUnbound[].class;
  }

  @Override
  public boolean isInstance(Object o) {
    // Matches ExternalKeyUnbound[] and, through array covariance, arrays of its subclasses, but
    // not an Object[] that holds such keys.
    return o instanceof ExternalKeyUnbound[];
  }

  @Override
  public ExternalKeyUnbound[][] newArray(int size) {
    // Allocates only the outer dimension; inner arrays start null.
    return new ExternalKeyUnbound[size][];
  }

  @Override
  public ExternalKeyUnbound[] getDefault() {
    // The default is the component's shared zero-length EMPTY_ARRAY rather than null.
    return StorageExternalKeyUnbound.EMPTY_ARRAY;
  }
}
