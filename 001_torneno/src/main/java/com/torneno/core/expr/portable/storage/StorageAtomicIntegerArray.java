/*
 * Provides the singleton array storage for AtomicInteger values, naming AtomicInteger[] as its
 * storage class and StorageAtomicInteger as the storage of its elements.
 */
package com.torneno.core.expr.portable.storage;

import java.util.concurrent.atomic.AtomicInteger;

public class StorageAtomicIntegerArray extends StorageArray<AtomicInteger> {
  private static final long serialVersionUID = 1L;
  private static final StorageAtomicIntegerArray INSTANCE = new StorageAtomicIntegerArray();
  
  protected StorageAtomicIntegerArray() {}
  
  public static StorageAtomicIntegerArray getInstance() {
    return INSTANCE;
  }

  @SuppressWarnings({
    "unchecked", "rawtypes"
  })
  @Override
  public Class<AtomicInteger[]> getStorageClass() {
    return AtomicInteger[].class;
  }

  @SuppressWarnings("rawtypes")
  @Override
  public StorageAtom getComponentStorage() {
    return StorageAtomicInteger.getInstance();
  }

  @Override
  public AtomicInteger[][] newArray(int length) {
    // Allocates only the outer array; each of the length rows starts as null.
    return new AtomicInteger[length][];
  }
}
