/*
 * Singleton array storage for control panel references. Each element is delegated to the control
 * panel reference storage. Outer arrays are created with rows that start as null.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.ControlPanelReference;

public class StorageControlPanelReferenceArray extends StorageArray<ControlPanelReference> {

  private static final StorageControlPanelReferenceArray INSTANCE = new StorageControlPanelReferenceArray();

  public static StorageControlPanelReferenceArray getInstance() {
    return INSTANCE;
  }

  @Override
  public Class<ControlPanelReference[]> getStorageClass() {
    return ControlPanelReference[].class;
  }

  @Override
  public StorageControlPanelReference getComponentStorage() {
    return StorageControlPanelReference.getInstance();
  }

  @Override
  public ControlPanelReference[][] newArray(int size) {
    return new ControlPanelReference[size][];
  }
}
