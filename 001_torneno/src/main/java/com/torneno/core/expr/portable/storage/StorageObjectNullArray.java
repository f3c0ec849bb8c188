/*
 * Array storage for lists of nulls, kept as a single shared instance. Its elements use
 * StorageObjectNull, and its default is StorageObjectNull's shared array.
 */
package com.torneno.core.expr.portable.storage;

/**
 * Array storage for lists of Type.NULL values.
 */
public class StorageObjectNullArray extends StorageObjectArray<Object> {
    private static final long serialVersionUID = 1L;

    private static final StorageObjectNullArray INSTANCE = new StorageObjectNullArray();

    protected StorageObjectNullArray() {
    }

    public static StorageObjectNullArray getInstance() {
        return INSTANCE;
    }

    @Override
    public StorageObjectNull getComponentStorage() {
        return StorageObjectNull.getInstance();
    }

    @Override
    public Object[] getDefault() {
        // Each call returns the same array object held by StorageObjectNull rather than a new one,
        // so every default is one and the same instance.
        return StorageObjectNull.EMPTY_ARRAY;
    }
}
