/*
 * Holds the singleton storage for arrays of TranslationStringReference, delegating each element to
 * StorageTranslationStringReference. It supplies only the array class, the component storage and
 * an allocator for the outer array.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.TranslationStringReference;

public class StorageTranslationStringReferenceArray extends StorageArray<TranslationStringReference> {

  private static final StorageTranslationStringReferenceArray INSTANCE = new StorageTranslationStringReferenceArray();

  public static StorageTranslationStringReferenceArray getInstance() {
    return INSTANCE;
  }

  @Override
  public Class<TranslationStringReference[]> getStorageClass() {
    return TranslationStringReference[].class;
  }

  @Override
  public StorageTranslationStringReference getComponentStorage() {
    return StorageTranslationStringReference.getInstance();
  }

  /**
   * Allocates only the outer array; every inner array slot starts as null.
   */
  @Override
  public TranslationStringReference[][] newArray(int size) {
    return new TranslationStringReference[size][];
  }

}
