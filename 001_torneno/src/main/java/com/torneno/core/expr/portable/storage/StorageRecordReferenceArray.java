/*
 * Array storage for record references, kept as a single shared instance. It keeps
 * StorageStringKeyArray's behaviour but reports StorageRecordReference as its element storage.
 */
package com.torneno.core.expr.portable.storage;

/**
 * Array storage for record references.
 */
public class StorageRecordReferenceArray extends StorageStringKeyArray {
  private static final long serialVersionUID = 1L;
  private static final StorageRecordReferenceArray INSTANCE = new StorageRecordReferenceArray();

  protected StorageRecordReferenceArray() {}

  public static StorageRecordReferenceArray getInstance() {
    return INSTANCE;
  }

  /**
   * StorageRecordReference.getArrayStorage returns this class, so going from element to array
   * storage and back gives the same pair.
   */
  @Override
  public StorageRecordReference getComponentStorage() {
    return StorageRecordReference.getInstance();
  }
}
