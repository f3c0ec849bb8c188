/*
 * Singleton array storage for context references, paired with the element storage. Typed-value
 * element writes always store null. The empty default array is the same instance the element
 * storage uses.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Referable;

public final class StorageContextReferenceArray extends StorageArray<Referable> {

  private static final long serialVersionUID = 1L;

  private static final StorageContextReferenceArray INSTANCE = new StorageContextReferenceArray();

  private StorageContextReferenceArray() {
  }

  public static StorageContextReferenceArray getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageContextReference getComponentStorage() {
    return StorageContextReference.getInstance();
  }

  @Override
  public Class getStorageClass() {
    return ContextReference[].class;
  }

  @Override
  public boolean isInstance(final Object o) {
    return o instanceof ContextReference[];
  }

  @Override
  public void setElementAtTypedValueStorage(final Object array, final int index, final Object typedValueStorageElement) {
    // context references are never stored as typed value elements
    ((Object[]) array)[index] = null;
  }

  @Override
  public Referable[][] newArray(final int size) {
    // Creates an outer array whose rows start as null.
    return new ContextReference[size][] ;

  }

  @Override
  public Referable[] getDefault() {
    // Returns the same shared empty array on every call, so callers get no fresh instance.
    return StorageContextReference.EMPTY_ARRAY;
  }

  @Override
  public boolean isLValueContextReferenceType() {
    return true;
  }

}
