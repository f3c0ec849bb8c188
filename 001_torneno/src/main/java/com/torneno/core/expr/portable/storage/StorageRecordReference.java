package com.torneno.core.expr.portable.storage;

/**
 * Storage for a reference to a record, held as its identifier text.
 */
public class StorageRecordReference extends StorageStringKey {
  private static final long serialVersionUID = 1L;
  private static final StorageRecordReference INSTANCE = new StorageRecordReference();

  protected StorageRecordReference() {}

  public static StorageRecordReference getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageRecordReferenceArray getArrayStorage() {
    return StorageRecordReferenceArray.getInstance();
  }
}
