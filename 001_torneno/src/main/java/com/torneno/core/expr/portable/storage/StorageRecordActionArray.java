/*
 * Array storage for RecordAction[] values: a shared singleton whose component storage is
 * StorageRecordAction; newArray allocates only the outer array, leaving each inner slot null.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.RecordAction;

public class StorageRecordActionArray extends StorageLiteralObjectReferenceArray<RecordAction> {

  private static final StorageRecordActionArray INSTANCE = new StorageRecordActionArray();

  public static StorageRecordActionArray getInstance() {
    return INSTANCE;
  }

  @Override
  public Class<RecordAction[]> getStorageClass() {
    return RecordAction[].class; 
  }

  @Override
  public StorageAtom getComponentStorage() {
    return StorageRecordAction.getInstance();
  }

  @Override
  public RecordAction[][] newArray(int size) {
    return new RecordAction[size][];
  }
}
