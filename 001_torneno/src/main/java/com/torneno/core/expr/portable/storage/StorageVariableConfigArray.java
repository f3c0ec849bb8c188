/*
 * Array storage for VariableConfig values, exposed as one shared instance with
 * StorageVariableConfig as component. newArray returns an outer array whose VariableConfig[] slots
 * start null, and at length 0 it allocates a new empty array on each call, unlike the component's
 * newArray.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.tree.VariableConfig;

public final class StorageVariableConfigArray extends StorageArray<VariableConfig> {
  private static final long serialVersionUID = 1L;

  private static final StorageVariableConfigArray INSTANCE = new StorageVariableConfigArray();

  private StorageVariableConfigArray() {}
  
  public static StorageVariableConfigArray getInstance() {
    return INSTANCE;
  }
  
  @Override
  public Class<VariableConfig[]> getStorageClass() {
    return VariableConfig[].class;
  }

  @Override
  public StorageVariableConfig getComponentStorage() {
    return StorageVariableConfig.getInstance();
  }

  @Override
  public VariableConfig[][] newArray(int length) {
    return new VariableConfig[length][];
  }
}
