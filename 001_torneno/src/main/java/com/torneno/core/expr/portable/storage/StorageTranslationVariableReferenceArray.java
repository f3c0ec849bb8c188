/*
 * Holds the singleton storage for arrays of TranslationVariableReference, delegating each element
 * to StorageTranslationVariableReference. It supplies the array class, the component storage and
 * an allocator that creates only the outer array.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.TranslationVariableReference;

public class StorageTranslationVariableReferenceArray extends StorageArray<TranslationVariableReference> {

  private static final StorageTranslationVariableReferenceArray INSTANCE = new StorageTranslationVariableReferenceArray();

  public static StorageTranslationVariableReferenceArray getInstance() {
    return INSTANCE;
  }

  @Override
  public Class<TranslationVariableReference[]> getStorageClass() {
    return TranslationVariableReference[].class;
  }

  @Override
  public StorageTranslationVariableReference getComponentStorage() {
    return StorageTranslationVariableReference.getInstance();
  }

  @Override
  public TranslationVariableReference[][] newArray(int size) {
    return new TranslationVariableReference[size][];
  }

}
