/*
 * Provides the singleton array storage for Complex values, with StorageComplex as its element
 * storage and the same COMPLEX numeric class.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.Complex;
import com.torneno.core.expr.portable.NumericClass;

public final class StorageComplexArray extends StorageArray<Complex> {
  private static final long serialVersionUID = 1L;

  private static final StorageComplexArray INSTANCE = new StorageComplexArray();
  
  
  private StorageComplexArray() {}
  
  public static StorageComplexArray getInstance() { return INSTANCE; }

  @Override
  public StorageComplex getComponentStorage() {
    return StorageComplex.getInstance();
  }
  
  @Override
  public NumericClass getNumericClass() {
    return NumericClass.COMPLEX;
  }
  
  @Override
  public Class getStorageClass() {
    return Complex[].class;
  }

  @Override
  public boolean isInstance(Object storageValue) {
    return storageValue instanceof Complex[];
  }

  @Override
  public Complex[][] newArray(int length) {
    // Allocates only the outer array; each row starts as null until it is filled.
    return new Complex[length][];
  }
  
  @Override
  public Complex[] getDefault() {
    // Defaults to StorageComplex's shared zero-length array rather than allocating a new one.
    return StorageComplex.EMPTY_ARRAY;
  }
}
