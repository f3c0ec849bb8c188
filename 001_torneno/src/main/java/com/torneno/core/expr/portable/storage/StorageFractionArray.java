/*
 * Singleton storage for Fraction[] values. It points back to StorageFraction as its component
 * storage, and its default is StorageFraction's shared zero-length array.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.Fraction;
import com.torneno.core.expr.portable.NumericClass;

public final class StorageFractionArray
    extends StorageArray<Fraction> {
  private static final long serialVersionUID = 1L;
  
  // Singleton
  private static final StorageFractionArray INSTANCE = new StorageFractionArray();
  public static StorageFractionArray getInstance() { return INSTANCE; }
  private StorageFractionArray() { }

  @Override
  public StorageFraction getComponentStorage() {
    return StorageFraction.getInstance();
  }

  @Override
  public NumericClass getNumericClass() {
    return NumericClass.FRACTION;
  }

  @Override
  @SuppressWarnings("rawtypes")
  public Class getStorageClass() {
    return Fraction[].class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof Fraction[];
  }

  @Override
  public Fraction[][] newArray(int size) {
    // Only the outer array is created, and each slot starts as null until a Fraction[] is stored
    // in it.
    return new Fraction[size][];
  }

  @Override
  public Fraction[] getDefault() {
    return StorageFraction.EMPTY_ARRAY;
  }
}
