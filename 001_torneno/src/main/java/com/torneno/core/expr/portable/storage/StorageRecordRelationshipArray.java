/*
 * Array-storage singleton for relationship references, returned by
 * StorageRecordRelationship.getArrayStorage. It pairs the RecordRelationshipReference[] class with
 * StorageRecordRelationship as the storage for each element.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.RecordRelationshipReference;

public class StorageRecordRelationshipArray extends StorageArray<RecordRelationshipReference> {

  private static final StorageRecordRelationshipArray INSTANCE = new StorageRecordRelationshipArray();

  public static StorageRecordRelationshipArray getInstance() {
    return INSTANCE;
  }

  @Override
  public Class<RecordRelationshipReference[]> getStorageClass() {
    return RecordRelationshipReference[].class;
  }

  @Override
  public StorageAtom getComponentStorage() {
    return StorageRecordRelationship.getInstance();
  }

  @Override
  public RecordRelationshipReference[][] newArray(int size) {
    // Only the outer dimension is allocated, so each inner array starts as null.
    return new RecordRelationshipReference[size][];
  }
}
