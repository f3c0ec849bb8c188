/*
 * Array storage for keyword arrays, with StorageKeyword as its component storage.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.KeywordData;

public final class StorageKeywordArray extends StorageArray<KeywordData> {
  private static final long serialVersionUID = 1L;
  private static final StorageKeywordArray INSTANCE = new StorageKeywordArray();

  private StorageKeywordArray() {
  }

  public static StorageKeywordArray getInstance() {
    return INSTANCE;
  }
  
  @Override
  public Class<KeywordData[]> getStorageClass() {
    return KeywordData[].class;
  }

  @Override
  public StorageAtom getComponentStorage() {
    return StorageKeyword.getInstance();
  }

  @Override
  public KeywordData[][] newArray(int size) {
    // Allocates only the outer array; every row starts out null.
    return new KeywordData[size][];
  }
}
