/*
 * Array-storage singleton for record type references, returned by
 * StorageRecordTypeReference.getArrayStorage. It pairs the RecordTypeReference[] class with
 * StorageRecordTypeReference as element storage and, unlike the other record array storages,
 * builds on StorageLiteralObjectReferenceArray.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.RecordTypeReference;

public final class StorageRecordTypeReferenceArray extends StorageLiteralObjectReferenceArray<RecordTypeReference> {

  private static final long serialVersionUID = 1L;

  private static final StorageRecordTypeReferenceArray INSTANCE = new StorageRecordTypeReferenceArray();

  /**
   * The private constructor keeps INSTANCE the only instance.
   */
  private StorageRecordTypeReferenceArray() {
  }

  public static StorageRecordTypeReferenceArray getInstance() {
    return INSTANCE;
  }

  @Override
  public Class<RecordTypeReference[]> getStorageClass() {
    return RecordTypeReference[].class;
  }

  @Override
  public StorageAtom getComponentStorage() {
    return StorageRecordTypeReference.getInstance();
  }

  @Override
  public RecordTypeReference[][] newArray(int size) {
    // Only the outer dimension is allocated, so each row starts as null.
    return new RecordTypeReference[size][];
  }
}
