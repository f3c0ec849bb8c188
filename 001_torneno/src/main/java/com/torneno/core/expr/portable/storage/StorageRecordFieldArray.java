/*
 * Array storage for RecordField values, held in one shared instance: it reports RecordField[] as
 * its storage class, uses StorageRecordField for each element, and allocates RecordField[][] with
 * null slots when asked for arrays of these arrays.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.RecordField;

public class StorageRecordFieldArray extends StorageArray<RecordField> {
  
    private static final StorageRecordFieldArray INSTANCE = new StorageRecordFieldArray();

    public static StorageRecordFieldArray getInstance() {
        return INSTANCE;
    }
    
    @Override
    public Class<RecordField[]> getStorageClass() {
        return RecordField[].class;
    }

    @Override
    public StorageAtom getComponentStorage() {
        return StorageRecordField.getInstance();
    }

    @Override
    public RecordField[][] newArray(int size) {
        return new RecordField[size][];
    }
  
}
