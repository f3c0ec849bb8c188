/*
 * Provides the singleton array storage for BigNumber values, reporting the same FIXED numeric
 * class as its element storage, StorageBigRational.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.BigNumber;
import com.torneno.core.expr.portable.NumericClass;

public final class StorageBigRationalArray extends StorageArray<BigNumber> {
  private static final long serialVersionUID = 1L;

  private static final StorageBigRationalArray INSTANCE = new StorageBigRationalArray();
  
  private StorageBigRationalArray() {}
  
  public static StorageBigRationalArray getInstance() { return INSTANCE; }

  @Override
  public StorageBigRational getComponentStorage() {
    return StorageBigRational.getInstance();
  }
  
  @Override
  public NumericClass getNumericClass() {
    return NumericClass.FIXED;
  }

  @Override
  public Class getStorageClass() {
    return BigNumber[].class;
  }

  @Override
  public boolean isInstance(Object storageValue) {
    // Only BigNumber[] counts as an instance, so arrays of other Number types do not match.
    return storageValue instanceof BigNumber[];
  }

  @Override
  public BigNumber[][] newArray(int length) {
    return new BigNumber[length][];
  }
  
  @Override
  public BigNumber[] getDefault() {
    // The default is StorageBigRational's shared zero-length array, the same one that newArray(0)
    // returns there.
    return StorageBigRational.EMPTY_ARRAY;
  }
}
