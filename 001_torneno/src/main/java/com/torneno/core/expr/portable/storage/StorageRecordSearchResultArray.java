/*
 * Array-storage singleton for search results. It pairs the RecordSearchResult[] class with
 * StorageRecordSearchResult as the element storage, although that class does not return this one
 * from getArrayStorage.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.RecordSearchResult;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings("MS_EXPOSE_REP")
public class StorageRecordSearchResultArray extends StorageArray<RecordSearchResult> {

  private static final StorageRecordSearchResultArray INSTANCE = new StorageRecordSearchResultArray();

  public static StorageRecordSearchResultArray getInstance() {
    return INSTANCE;
  }

  @Override
  public Class<RecordSearchResult[]> getStorageClass() {
    return RecordSearchResult[].class;
  }

  @Override
  public StorageAtom getComponentStorage() {
    return StorageRecordSearchResult.getInstance();
  }

  @Override
  public RecordSearchResult[][] newArray(int size) {
    // Allocates only the outer dimension, and every inner array stays null until it is assigned.
    return new RecordSearchResult[size][];
  }

}
