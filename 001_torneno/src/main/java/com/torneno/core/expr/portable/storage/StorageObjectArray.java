/*
 * Storage for plain Object arrays. It is a shared singleton whose elements go through
 * StorageObject and whose default is StorageObject's shared empty array. The constructor is
 * protected so that StorageObjectErrorArray can extend it.
 */
package com.torneno.core.expr.portable.storage;

public class StorageObjectArray<T> extends StorageArray<Object> {
    private static final long serialVersionUID = 1L;

    private static final StorageObjectArray INSTANCE = new StorageObjectArray<>();

    protected StorageObjectArray() {
    }

    public static StorageObjectArray getInstance() {
        return INSTANCE;
    }

    @Override
    public StorageObject getComponentStorage() {
        return StorageObject.getInstance();
    }

    @Override
    public Class<Object[]> getStorageClass() {
        return Object[].class;
    }

    @Override
    public boolean isInstance(Object o) {
        // Accepts any reference array, e.g. String[], since it is an Object[].
        return o instanceof Object[];
    }

    @Override
    public Object[][] newArray(int size) {
        // Only the outer array is created, with null rows.
        return new Object[size][];
    }

    @Override
    public Object[] getDefault() {
        return StorageObject.EMPTY_ARRAY;
    }
}
