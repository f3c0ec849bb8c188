package com.torneno.core.expr.portable.storage;

public final class StorageKeywordArray extends StorageArray<StorageKeywordArray> {
  private static final long serialVersionUID = 1L;
  private static final StorageKeywordArray INSTANCE = new StorageKeywordArray();

  private StorageKeywordArray() {
  }

  public static StorageKeywordArray getInstance() {
    return INSTANCE;
  }
  
  @Override
  public Class<StorageKeywordArray[]> getStorageClass() {
    return StorageKeywordArray[].class;
  }

  @Override
  public StorageAtom getComponentStorage() {
    return StorageKeyword.getInstance();
  }

  /**
   * Only the outer dimension is allocated, so every row starts as null.
   */
  @Override
  public StorageKeywordArray[][] newArray(int size) {
    return new StorageKeywordArray[size][];
  }
}
